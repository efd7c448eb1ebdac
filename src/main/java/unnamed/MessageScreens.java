/*
 * Builds the LCDUI messaging screens (conversation form, write box, new-message form, add-contact
 * form and template list) and sends every command from them to one CommandListener instance. Each
 * show method records the screen in screenType and the one before in previousScreen, and
 * commandAction uses both to decide where send and back lead. Unsent text is kept per contactName
 * in a Hashtable and loaded again when a write screen opens. Templates travel as short codes that
 * expandTemplate turns into text. In game mode 4, messages go to historyForm and midlet.connection
 * instead of ContactList, and back returns to the game.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class MessageScreens implements ColorPalette,CommandListener{

public static boolean templateMode=false;

public static int screenType=-1;//1-chat,2-write box,3-new msg,4-add contact,5-templates
/**
 * Holds the screenType being replaced; back from the template list uses it to return to the write
 * box (2) or the new-message form (3).
 */
public static int previousScreen=-1;
/**
 * Set when the new-message form opens; back on screen types 3 or 4 within 300 ms of that time is
 * ignored.
 */
private static long lastSendTime = 0L;
private static Hashtable drafts;//unsent text per contact name

private static GameMain midlet;
private static MessageScreens instance;

private static Command writeCommand = null,
						sendCommand = null,
						backCommand = null,
						contactCommand = null,
						templateCommand = null,
						saveCommand = null,
						clearCommand = null;

/**
 * Picks what the next press of contactCommand does: true calls ContactList.markSaved and relabels
 * the command del_con, false calls markUnsaved and relabels it save_con.
 */
private static boolean contactSaved;
public static String contactName;

private static TextBox textBox=null;
private static TextField toField, textField;
public static Form chatForm;
public static Form historyForm;//chat history used in game mode 4
private static List templateList;



private MessageScreens(){}

/**
 * Must run before any screen is shown, because every show method adds these commands and sets
 * instance as listener, and commandAction matches commands by reference.
 */
public static void init(GameMain mlet){
 midlet = mlet;
 
 createCommands();
 
 instance = new MessageScreens();
}

public static void createCommands(){

  writeCommand = new Command(Strings.lookup("write"), Command.OK,1);
  sendCommand = new Command(Strings.lookup("send"), Command.OK,1);
  
  saveCommand = new Command(Strings.lookup("save"), Command.SCREEN,1);
  
  backCommand = new Command(Strings.lookup("back"), Command.BACK,2);
  
  templateCommand = new Command(Strings.lookup("template"), Command.SCREEN,1);
  clearCommand = new Command(Strings.lookup("clear"), Command.SCREEN,2);
  // never null: MicroEmulator's removeCommand(null) throws where MIDP does nothing
  contactCommand = new Command(Strings.lookup("save_con"), Command.SCREEN, 3);
  
}

public static void showConversation (int cIndex, ContactList.Contact contact){

 previousScreen=screenType;
 screenType=1;

 String messageText=new String();
 ContactList.Message message=null;

if (contact==null) contact = ContactList.findContact(cIndex);

 contactName = contact.name;

 final Vector storedMessages = ContactList.getMessages(cIndex);
 String playerName;
 // The form is built once, then cleared and retitled, so its title always names the last contact
 // shown; back from the write box relies on this.
 if (chatForm==null) {
  chatForm = new Form(contactName);
 } else {
  chatForm.deleteAll();
  chatForm.setTitle(contactName);
 }
 
   //stored messages are listed in reverse order
   for (int i=storedMessages.size()-1;i>=0;i--){
    message = (ContactList.Message)storedMessages.elementAt(i);
	// Messages flagged silent are labelled with the first player's name, the others with the
	// contact's name.
	playerName = message.silent ? ((OperatorText)midlet.players.firstElement()).text
							 : contact.name;
    messageText = playerName + " " +
					 message.time + ": " + message.text + "\n";

    chatForm.append(messageText);
   }
 
 
 chatForm.addCommand(backCommand);
 chatForm.addCommand(writeCommand);
 
 updateContactCommand(chatForm, contact);
 chatForm.addCommand(clearCommand);
 chatForm.setCommandListener(instance);
 GameCanvas2.show(chatForm);
 
}

public static void showMessageForm () {
  
 // Rebuilds chatForm empty for the selected contact without displaying it; contactName must
 // already be set for the title.
 chatForm = new Form(contactName);
 chatForm.addCommand(backCommand);
 chatForm.addCommand(writeCommand);
 updateContactCommand(chatForm, 
						 (ContactList.Contact)ContactList.contacts.elementAt(ContactList.selectedIndex) );
 chatForm.addCommand(clearCommand);
 chatForm.setCommandListener(instance);
 
}

public static void showHistoryForm () {
 
 previousScreen = screenType;
 screenType = 1;

 // Element 1 of players is used as the other side; with one player, contactName keeps its earlier
 // value.
 if (midlet.players.size()>1){
	contactName = ((OperatorText)midlet.players.elementAt(1)).text;
 }
 
 // On the first call the form is only built and the write box opens instead; later calls show the
 // history.
 if (historyForm==null)
 {
 historyForm = new Form(contactName);
 historyForm.addCommand(backCommand);
 historyForm.addCommand(writeCommand);
 historyForm.addCommand(clearCommand);
 historyForm.setCommandListener(instance);
 
 showWriteBox();
 }
 else 
 GameCanvas2.show(historyForm);
}

public static void appendMessage (String messageText, String player){
	String address = "";// opponent's name
	if (midlet.players.size()>1){
		address = ((OperatorText)midlet.players.elementAt(1)).text;
	}
	
	if (historyForm ==null)
	 {
	   historyForm = new Form(address);
	   historyForm.addCommand(backCommand);
	   historyForm.addCommand(writeCommand);
	   historyForm.addCommand(clearCommand);
	   historyForm.setCommandListener(instance);
	 }
	// Inserting at index 0 keeps the newest entry at the top.
	historyForm.insert(0,new StringItem(null, address+" "+player+": "+messageText +"\n"));//newest message on top
}

public static void showWriteBox(){
  
 previousScreen=screenType;
 screenType=2;

 // The box takes up to 255 characters with constraint 0 (TextField.ANY) and is preloaded with this
 // contact's draft.
 textBox = new TextBox(contactName,
      loadDraft(),255, 0);
 textBox.addCommand(sendCommand);
 textBox.addCommand(templateCommand);
// The save/delete contact command is offered only outside game mode 4.
if ( GameMain.gameMode != 4 )
{
   updateContactCommand(textBox, 
						ContactList.findContact(ContactList.findIdByName(contactName)));
}
 textBox.addCommand(backCommand);
 textBox.setCommandListener(instance);
 GameCanvas2.show(textBox);
}

public static void showNewMessage(String newAddr){
  
 previousScreen=screenType;
 screenType=3;
 contactName = newAddr;

 final Form newMsgForm;
 newMsgForm = new Form(Strings.lookup("new_msg"));
 // The recipient field takes up to 8 characters with the URL input constraint.
 toField = new TextField(Strings.lookup("to"),
      contactName, 8, TextField.URL);
    newMsgForm.append(toField);
 textField = new TextField(Strings.lookup("text"),
      loadDraft(), 255, TextField.ANY);
    newMsgForm.append(textField);
 newMsgForm.addCommand(sendCommand); 
 newMsgForm.addCommand(templateCommand); 
    newMsgForm.addCommand(backCommand);
 newMsgForm.setCommandListener(instance);

 lastSendTime = System.currentTimeMillis();
	
 GameCanvas2.show(newMsgForm);
}

public static void showAddContact(){

 previousScreen = screenType;
 screenType = 4;

 final Form addContactForm;
 addContactForm = new Form(Strings.lookup("add_cont"));
 toField = new TextField(Strings.lookup("u_name"),
      "", 8, TextField.URL);
    addContactForm.append(toField);
 addContactForm.addCommand(saveCommand); 
    addContactForm.addCommand(backCommand);
 addContactForm.setCommandListener(instance);
 GameCanvas2.show(addContactForm);
}

private static void showTemplates(){

 previousScreen = screenType;
 screenType = 5;

 templateMode = true;

 if (templateList==null){
  templateList = new List(Strings.lookup("template"), List.IMPLICIT);
  // Built once with entries templ0..templ7, the same keys expandTemplate looks up by index.
  for (int i=0;i<8;i++){
   templateList.append( Strings.lookup("templ"+i) , null );
  }
  templateList.addCommand(sendCommand); 
   templateList.addCommand(backCommand);
 
 }
 templateList.setCommandListener(instance);
  GameCanvas2.show(templateList);
}

public final void commandAction(Command c, Displayable s){

// An implicit List sends SELECT_COMMAND when an item is chosen, so picking a template sends it
// just like the send command.
if ((c==sendCommand)||(c==List.SELECT_COMMAND)){

  if (screenType==3){
    //send from the new message form, adding the receiver as a contact
    ContactList.pendingText = currentText();
   if (toField.size()==0||ContactList.pendingText.length()==0 ){//nothing is sent if either text is empty
    Thread t=new Thread(){
     public void run(){
      new DebugLog(GameCanvas2.display,Strings.lookup("error"),Strings.lookup("badmsg"));
     		}
    	};
    t.start();
   }
   else{
    // Names are stored upper-cased, and the same upper-cased string is used to find the new
    // contact's index.
    String staddr = toField.getString().toUpperCase();
    	ContactList.addContact( staddr, (byte)0x01);
    int selectedIndex = ContactList.findIdByName( staddr );
    clearDraft();
    ContactList.recordMessage(staddr);
	showConversation(selectedIndex,null);
   }
   
  } else {

  String rawMessage = currentText();
  if ( rawMessage.length() == 0 ){
    Thread t=new Thread(){
     public void run(){
      new DebugLog(GameCanvas2.display,Strings.lookup("error"),Strings.lookup("badmsg"));
     		}
    	};
    t.start();
	return;
  }
  
  String sMessage = rawMessage;
  // Char 169 marks a template code (see buildTemplateCode). The expanded text is only shown
  // locally; rawMessage, the code itself, is what gets sent or stored.
  if (rawMessage.charAt(0)==169){//template code
   sMessage = expandTemplate(rawMessage);
  }
  
 if ( GameMain.gameMode == 4 )
 {
  historyForm.insert(0,new StringItem(null, ((OperatorText)midlet.players.firstElement()).text+" "+CodecUtils.formatDate(System.currentTimeMillis())+": "+sMessage +"\n"));//newest message on top
  midlet.connection.sendText(contactName, System.currentTimeMillis(), rawMessage );
  
  templateMode = false;
  
  screenType=1;
  clearDraft();
  GameCanvas2.show(historyForm);
 }
 else
 {
  ContactList.pendingText = rawMessage;
  
  // Reached when sending from the template list after the new-message form; the recipient still
  // comes from toField, which must not be empty.
  if (previousScreen==3){//was in the new message form
   if (toField.size()==0){
    Thread t=new Thread(){
     public void run(){
      new DebugLog(GameCanvas2.display,Strings.lookup("error"),Strings.lookup("badmsg"));
     		}
    	};
    t.start();
   	return;
   }
   contactName = toField.getString().toUpperCase();
  }
  clearDraft();
  ContactList.recordMessage(contactName);
  showConversation(ContactList.findIdByName( contactName ),null);
  GameCanvas2.show(chatForm);
 }
  }
 }else if (c==writeCommand){
  showWriteBox();
  return;
 }else if (c==templateCommand){
  saveDraft();
  showTemplates();
  return;
 }else if (c==backCommand){

  switch (screenType) {
   case 3://was in the new message form
   case 4://was in the add contact form
       if (screenType==3) saveDraft();
       // Ignored within 300 ms of the new-message form opening.
       if (System.currentTimeMillis() - lastSendTime < 300 ) return;
       ContactList.showContactList();
   break;
   case 1://was in the chat
 // In game mode 4, back from the chat leaves messaging and returns to the game.
 if (GameMain.gameMode == 4 ) {
	   GameCanvas.disableAnimation();
	   GameScreen2.hideMark();
	   screenType = -1;
       midlet.showGame();
    }
   else {
        ContactList.showContactList();
   }
   break;
   case 2://was in the write box
       saveDraft();
 if ( GameMain.gameMode == 4 ) {
   if ( MessageScreens.historyForm != null ) {
    screenType = 1;
    GameCanvas2.show(MessageScreens.historyForm);
   }
   else{
	   screenType = -1;
       midlet.showGame();
   }
   }
   else {
	if (MessageScreens.chatForm == null) {
       ContactList.showContactList();
	} else{
	 // The chat form is reused only if its title still matches contactName; otherwise back goes to
	 // the contact list.
	 if (MessageScreens.chatForm.getTitle().equals(contactName)){
	 		screenType=1;
			GameCanvas2.show(MessageScreens.chatForm);
		} else {
        	ContactList.showContactList();
		}
	}
   }
   break;
   case 5://was in the template list
    templateMode = false;
    // Reopening the write box or the new-message form loads the draft saved when the templates
    // were opened; the new-message form is refilled with the recipient typed so far.
    switch (previousScreen) {
     case 2:
      showWriteBox();
     break;
     case 3:
      showNewMessage(toField.getString());
     break;
     default:
		DebugLog.addMessage("Wrong back from Template screen!");
     	ContactList.showContactList();
     break;
    }
   break;
  }
 }else if (c == contactCommand) {
  Displayable curSreen;
  // The command sits on the write box when screenType is 2, and on the chat form otherwise.
  if (screenType==2) curSreen = textBox;
	else curSreen = chatForm;

  curSreen.removeCommand(contactCommand);
  
  if (contactSaved) {
   ContactList.markSaved();
   // Each toggle creates a new Command object, so the static field has to be replaced for the next
   // == comparison to match it.
   contactCommand = new Command(Strings.lookup("del_con"), Command.SCREEN, 3);
  } else {  
    ContactList.markUnsaved();
  	contactCommand = new Command(Strings.lookup("save_con"), Command.SCREEN, 3);
  }
  contactSaved = !contactSaved;
  curSreen.addCommand(contactCommand);
 }else if (c == saveCommand) {
  // The name must be non-empty and pass CodecUtils.isAlphanumeric; it is stored upper-cased.
  if (toField.size()!=0 && CodecUtils.isAlphanumeric( toField.getString() )){
  ContactList.addContact( toField.getString().toUpperCase(), (byte)0x01);
  ContactList.showContactList();
  }
  else{
	Thread t=new Thread(){
		public void run(){
		 new DebugLog(GameCanvas2.display,Strings.lookup("error"),Strings.lookup("badname"));
     		}
    	};
    t.start();
  }
 }
 
 else if (c == clearCommand){
  Form curForm=null;
  
// Game mode 4 only clears the displayed history, while other modes also delete the stored messages
// for contactName. The draft is dropped in both cases.
if ( GameMain.gameMode == 4 )
 {
   if ( historyForm != null ) {
	   curForm = historyForm;
	   curForm.deleteAll();
   }
 }
 else
 {
  if (chatForm != null) {
   ContactList.deleteMessages(contactName);

   curForm = chatForm;
   curForm.deleteAll();
  }
 }
  clearDraft();
  return;
 } 

}

private static void updateContactCommand(
        Screen screen,
        ContactList.Contact contact) {
  
 // The old command is removed from both screens that may carry it before a new one is made.
 if (chatForm!=null){
 chatForm.removeCommand(contactCommand);
 }
 if (textBox!=null){
 textBox.removeCommand(contactCommand);
 }
 // Status 0 offers save_con and status 1 offers del_con; any other status re-adds the current
 // contactCommand unchanged. contact must be non-null.
 switch (contact.status) {
   case 0:
   contactSaved = true;
   contactCommand = new Command(Strings.lookup("save_con"), Command.SCREEN, 3);
   break;
   case 1:
   contactSaved = false;
   screen.removeCommand(contactCommand);   
   contactCommand = new Command(Strings.lookup("del_con"), Command.SCREEN, 3);
   break;
 }
 screen.addCommand(contactCommand);
    
}


private static String currentText(){
 // Template mode takes priority over both text screens. A list with no selection gives index -1
 // and therefore an empty code.
 if (templateMode) return buildTemplateCode('S', templateList.getSelectedIndex());
 switch (screenType){
  case 3:
   return textField.getString();
  default:
  return textBox.getString();
 } 

}

//template code: copyright sign, type char and a 3-digit index
private static String buildTemplateCode(int type, int index){

 // Example: index 3 gives "0003", trimmed to "003", then char 169 + 'S' + "003". An index outside
 // 0..999 gives "", which commandAction rejects as empty.
 if (index>999||index<000) return "";
 String ts = "000" + String.valueOf(index);
 ts = ts.substring(ts.length()-3,ts.length());
 String result = "" + (char)169 + (char)type + ts;
 
 return result;
}
 
public static String expandTemplate(String tc){
 String result = "";

 // Expects at least five characters in the layout buildTemplateCode makes: marker, type, then
 // three digits. "003" parses to 3 and looks up templ3; types other than 'S' give "".
 byte type = (byte)tc.charAt(1);
 int templateIndex = Integer.valueOf(tc.substring(2,5));
  
 switch (type) {
  case 'S':
   result = Strings.lookup("templ"+templateIndex);
  break;
 }
 return result;
}
 
public static void saveDraft(){
 if ( drafts==null ){
  drafts = new Hashtable();
 }
 String sMessage = null;
 // Only the write box (2) and the new-message form (3) have text to keep; any other screen stores
 // nothing.
 switch (screenType) {
  case 2:
   sMessage = textBox.getString();
  break;
  case 3:
   sMessage = textField.getString();
  break;
  default:
  {
   sMessage = "Wrong screen type for writeFormHide() method: "+screenType;
   return;
  }
 }
   // Keyed by contactName, which must not be null, because Hashtable rejects null keys.
   drafts.put(contactName, sMessage);

}
 
private static String loadDraft(){
 if ( drafts==null ){
  return "";
 }

String sMessage = null;
sMessage = (String)drafts.get(contactName);

if (sMessage==null) sMessage="";

return sMessage;
}

private static void clearDraft(){
 if ( drafts==null ){
  return;
}
	drafts.remove(contactName);
}

}
