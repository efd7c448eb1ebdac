/*
 * Builds one of four input forms chosen by mode: 1 login, 2 registration, 3 server address and
 * port, 4 opponent name. The text fields and owner are static, so saveFields, submitLogin,
 * showNickForm and the worker threads all read whichever form was built last. Form content is
 * built in the constructor, and OK work runs on a fresh thread so the command callback returns at
 * once. Values are kept in owner.settings under the keys uname, pswd, server and port, and login
 * or registration goes through owner.connection as a BackendConnection.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class AuthForm extends Form implements CommandListener, ItemCommandListener, AppConstants {
   /**
    * The constructor sets this and the worker threads read it later, so building a new form
    * changes how an OK pressed on an older one is handled.
    */
   public static int mode = 1;
   /**
    * Each form build replaces these static fields. Fields the current form does not create keep
    * their earlier value, which may be null, and saveFields checks for that.
    */
   public static TextField usernameField;
   public static TextField passwordField;
   public static TextField friendField;
   public static TextField serverField;
   public static TextField portField;
   private Command okCommand;
   private Command backCommand;
   private Command genPassCommand;
   private Command checkNickCommand;
   /**
    * Set by the constructor and by showNickForm. Every static method here dereferences it, so one
    * of those two must run first.
    */
   public static GameMain owner;
   public static TextField opponentField;

   /**
    * A formMode outside 1 to 4 builds no content, but the form still gets OK and Back.
    */
   public AuthForm(GameMain main, int formMode, String title) {
      super(title);
      owner = main;
      mode = formMode;
      switch(formMode) {
         case 1:
            this.createLoginForm();
            break;
         case 2:
            this.createRegForm();
            break;
         case 3:
            // The settings form shows only the server and port fields, filled from the stored
            // values.
            this.addServerFields(true);
            break;
         case 4:
            this.createOpponentForm();
      }

      // The commands are added after the content, so every mode gets both commands. Their
      // identities are what commandAction compares against.
      this.okCommand = new Command("OK", Command.OK, 1);
      this.backCommand = new Command(Strings.lookup("back"), Command.BACK, 2);
      this.addCommand(this.okCommand);
      this.addCommand(this.backCommand);
      this.setCommandListener(this);
   }

   /**
    * Fields are filled from stored settings, with the name limited to 8 characters and the
    * password to 10. If any step throws, the failure is logged and the form is still shown with
    * whatever was appended.
    */
   private void createLoginForm() {
      try {
         this.append(Strings.lookup("login_text"));
         usernameField = new TextField(Strings.lookup("u_name"), owner.settings.getString("uname", ""), 8, TextField.URL);
         passwordField = new TextField(Strings.lookup("pswd"), owner.settings.getString("pswd", ""), 10, TextField.PASSWORD);
         this.append(usernameField);
         this.append(passwordField);
         // The server fields are created but not shown, so submitLogin can build the URL from the
         // stored server and port.
         this.addServerFields(false);
      } catch (Exception e) {
         DebugLog.addMessage("CreateLoginForm failed - " + e.toString());
      }

   }

   /**
    * Item.BUTTON is appearance mode 2, so the nickname-check and password-generation items act as
    * buttons. Their default commands go to commandAction(Command, Item).
    */
   private void createRegForm() {
      this.append(Strings.lookup("reg_text"));
      usernameField = new TextField(Strings.lookup("u_name"), owner.settings.getString("uname", ""), 8, TextField.URL);
      StringItem nickname = new StringItem(null, Strings.lookup("check_nick_t"), 2);
      this.checkNickCommand = new Command(Strings.lookup("check_nick_t"), Command.ITEM, 1);
      nickname.setDefaultCommand(this.checkNickCommand);
      nickname.setItemCommandListener(this);
      StringItem passGen = new StringItem(null, Strings.lookup("gen_pass"), 2);
      this.genPassCommand = new Command(Strings.lookup("gen_pass"), Command.ITEM, 1);
      passGen.setDefaultCommand(this.genPassCommand);
      passGen.setItemCommandListener(this);
      // Unlike the login form, the password uses the URL constraint rather than PASSWORD, so a
      // generated password stays readable.
      passwordField = new TextField(Strings.lookup("pswd"), owner.settings.getString("pswd", ""), 10, TextField.URL);
      // The field starts with GameMain.startParam, and submitLogin writes the edited value back to
      // it.
      friendField = new TextField(Strings.lookup("friend"), GameMain.startParam, 8, TextField.URL);
      this.append(usernameField);
      this.append(Strings.lookup("check_nick_l"));
      this.append(nickname);
      this.append(passGen);
      this.append(passwordField);
      this.append(friendField);
      this.addServerFields(false);
   }

   private void createOpponentForm() {
      this.append(Strings.lookup("opp_desc"));
      opponentField = new TextField(Strings.lookup("opponent"), "", 8, TextField.URL);
      this.append(opponentField);
   }

   // the server fields always exist, but are only shown on the connection settings form
   private void addServerFields(boolean show) {
      // When nothing is stored, the defaults are "server.example" and "6077". The port is limited
      // to 5 decimal characters.
      serverField = new TextField(Strings.lookup("serverA"), owner.settings.getString("server", "server.example"), 64, TextField.URL);
      portField = new TextField(Strings.lookup("port"), owner.settings.getString("port", "6077"), 5, TextField.DECIMAL);
      if (show) {
         this.append(serverField);
         this.append(portField);
      }

   }

   /**
    * The user name is stored upper-cased and also copied into the first entry of owner.players.
    * The password, server and port are stored as typed.
    */
   public static void saveFields() {
      if (usernameField != null) {
         owner.settings.putString("uname", usernameField.getString().toUpperCase());
         ((OperatorText)owner.players.firstElement()).text = usernameField.getString().toUpperCase();
      }

      if (passwordField != null) {
         owner.settings.putString("pswd", passwordField.getString());
      }

      if (serverField != null) {
         owner.settings.putString("server", serverField.getString());
      }

      if (portField != null) {
         owner.settings.putString("port", portField.getString());
      }

   }

   /**
    * Shows a standalone nickname form that replaces the static usernameField. OK validates the
    * name, stores it upper-cased and calls startJmGame. Cancel returns to owner.menu.
    */
   public static void showNickForm(GameMain main) {
      owner = main;
      Form nickForm = new Form(Strings.lookup("enter_nick"));
      usernameField = new TextField(Strings.lookup("u_name"), "", 8, TextField.URL);
      nickForm.append(usernameField);

      // The two commands are assigned after construction and matched by identity in commandAction.
      class FormListener implements CommandListener {
         private Command cancelCommand;
         private Command okCommand;

         public final void commandAction(Command command, Displayable displayable) {
            if(command == FormListener.this.cancelCommand) {
               GameMain.showForm(AuthForm.owner.menu);
            } else if(command == FormListener.this.okCommand) {
               Thread worker;
               (worker = new Thread() {
                  public final void run() {
                     // An empty name reports badlogin, and a name that is not alphanumeric reports
                     // badname.
                     if(AuthForm.usernameField.size() == 0) {
                        new DebugLog(GameCanvas2.display, Strings.lookup("error"), Strings.lookup("badlogin"));
                     } else if(!CodecUtils.isAlphanumeric(AuthForm.usernameField.getString())) {
                        new DebugLog(GameCanvas2.display, Strings.lookup("error"), Strings.lookup("badname"));
                     } else {
                        ((OperatorText)AuthForm.owner.players.firstElement()).text = AuthForm.usernameField.getString().toUpperCase();
                        AuthForm.owner.settings.putString("uname", AuthForm.usernameField.getString().toUpperCase());
                        AuthForm.owner.startJmGame();
                     }
                  }
               }   ).start();
            }
         }
      };
      Command cancelCommand = new Command(Strings.lookup("cancel"), Command.CANCEL, 1);
      Command okCommand = new Command("OK", Command.OK, 1);
      nickForm.addCommand(okCommand);
      nickForm.addCommand(cancelCommand);
      // menu and listener are the same object under two names.
      FormListener menu = new FormListener();
      FormListener listener = menu;
      menu.cancelCommand = cancelCommand;
      listener.okCommand = okCommand;
      nickForm.setCommandListener(listener);
      GameCanvas2.show(nickForm);
   }

   /**
    * The nickname check needs a non-empty, alphanumeric name. The password button fills the
    * password field with CodecUtils.randomCode().
    */
   public final void commandAction(Command command, Item item) {
      if(command == this.checkNickCommand) {
         if(usernameField.size() != 0 && CodecUtils.isAlphanumeric(usernameField.getString())) {
            String url = "socket://" + owner.settings.getString("server", "server.example") + ":" + owner.settings.getString("port", "6077");
            String error = null;

            try {
               // This form is recorded as owner.dialogForm before the check request is sent.
               owner.dialogForm = this;
               ((BackendConnection)owner.connection).checkNick(usernameField.getString(), url);
            } catch (ConnectionNotFoundException e) {
               error = Strings.lookup("check_con_err_connfex") + "\n" + e.toString();
            } catch (IOException e) {
               error = Strings.lookup("check_con_err_ioex") + "\n" + e.toString();
            } catch (IllegalArgumentException e) {
               error = Strings.lookup("check_con_err_iaex") + "\n" + e.toString();
            } catch (SecurityException e) {
               error = Strings.lookup("check_con_err_secex") + "\n" + e.toString();
            } catch (Exception e) {
               error = e.toString();
            }

            // On any failure the pending request target is cleared, the error is logged, and the
            // message is prefixed with the check_con_err text.
            if(error != null) {
               owner.clearRequestTarget();
               DebugLog.addMessage(error);
               final String text = Strings.lookup("check_con_err") + error;
               // the log form waits for its OK, so it may not hold up the thread that delivers commands
               (new Thread() {
                  public final void run() {
                     new DebugLog(GameCanvas2.display, Strings.lookup("error"), text);
                     GameCanvas2.show(AuthForm.this);
                  }
               }).start();
            }
         } else {
            // An invalid name is reported on its own thread, for the same reason as the check
            // error above.
            Thread worker;
            (worker = new Thread() {
               public final void run() {
                  new DebugLog(GameCanvas2.display, Strings.lookup("error"), Strings.lookup("badname"));
               }
            }).start();
         }
      } else if(command == this.genPassCommand) {
         passwordField.setString(CodecUtils.randomCode());
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.okCommand) {
         Thread worker;
         (worker = new Thread() {
            public final void run() {
               try {
                  switch(AuthForm.mode) {
                  // Login and registration share submitLogin, which tells them apart by mode.
                  case 1:
                  case 2:
                     AuthForm.submitLogin();
                     break;
                  case 3:
                     // If either field is empty, both are reset to the defaults before saving.
                     // After saving, the settings screen is shown again.
                     if(AuthForm.serverField.size() == 0 || AuthForm.portField.size() == 0) {
                        AuthForm.serverField.setString("server.example");
                        AuthForm.portField.setString("6077");
                     }

                     AuthForm.owner.settings.putString("server", AuthForm.serverField.getString());
                     AuthForm.owner.settings.putString("port", AuthForm.portField.getString());
                     AuthForm.owner.showSettings();
                     break;
                  case 4:
                     // An empty opponent name passes, and so does an alphanumeric one; only a
                     // non-empty name with other characters is rejected. On success a game is
                     // created with the name as its only argument, connectMode becomes 1, and
                     // handleGameMode runs.
                     if(AuthForm.opponentField.size() <= 0 || CodecUtils.isAlphanumeric(AuthForm.opponentField.getString())) {
                        String[] args = new String[]{AuthForm.opponentField.getString()};
                        AuthForm.owner.connection.createGame(AuthForm.owner.buildConventionBytes(), GameMain.appVersion, args);
                        GameMain.connectMode = 1;
                        AuthForm.owner.handleGameMode(null);
                        break;
                     }

                     // Reached only for a rejected name, because success breaks out of the switch
                     // first.
                     new DebugLog(GameCanvas2.display, Strings.lookup("error"), Strings.lookup("badname"));
                  }
               } catch (Exception e) {
                   DebugLog.addMessage(e.toString());
               }

            }
         }).start();
      } else if(command == this.backCommand) {
         // Back from the settings form returns to settings. Otherwise it goes to the game if one
         // is running, or to the menu.
         if(mode == 3) {
            owner.showSettings();
         } else if(owner.running) {
            owner.showGame();
         } else {
            GameMain.showForm(owner.menu);
         }
      }

   }

   /**
    * Runs on a worker thread. It validates the fields, saves them, and logs in with request code
    * 6, or 7 for registration. Empty name or password reports badlogin, and a connection failure
    * reports the error and returns to the menu.
    */
   public static void submitLogin() {
      if(usernameField.size() != 0 && passwordField.size() != 0) {
         // Both fields are reset even when only one of them is empty.
         if(serverField.size() == 0 || portField.size() == 0) {
            serverField.setString("server.example");
            portField.setString("6077");
         }

         if(!CodecUtils.isAlphanumeric(usernameField.getString())) {
            new DebugLog(GameCanvas2.display, Strings.lookup("error"), Strings.lookup("badname"));
         } else {
            // Only mode 2 (registration) checks that the password is alphanumeric and not weak
            // against the user name.
            if(mode != 1) {
               if(!CodecUtils.isAlphanumeric(passwordField.getString())) {
                  new DebugLog(GameCanvas2.display, Strings.lookup("error"), Strings.lookup("badpswd"));
                  return;
               }

               if(CodecUtils.isWeakPassword(passwordField.getString(), usernameField.getString())) {
                  new DebugLog(GameCanvas2.display, Strings.lookup("error"), Strings.lookup("unsafepswd"));
                  return;
               }
            }

            String url = "socket://" + serverField.getString() + ":" + portField.getString();
            String error = null;

            try {
               // Registration clears the stored isreg flag before connecting. It reads
               // friendField, which only the registration form creates.
               if(mode == 2) {
                  GameMain.registered = false;
                  owner.settings.putBoolean("isreg", GameMain.registered);
                  saveFields();
                  // After login, the friend name is stored in startParam and then sent to the
                  // server.
                  GameMain.startParam = friendField.getString();
                  ((BackendConnection)owner.connection).login(GameMain.appVersion, 7, url, usernameField.getString().toUpperCase(), passwordField.getString());
                  ((BackendConnection)owner.connection).sendFriend(GameMain.startParam);
               } else {
                  // A plain login marks the user as registered.
                  GameMain.registered = true;
                  owner.settings.putBoolean("isreg", GameMain.registered);
                  saveFields();
                  ((BackendConnection)owner.connection).login(GameMain.appVersion, 6, url, usernameField.getString().toUpperCase(), passwordField.getString());
               }
            } catch (ConnectionNotFoundException e) {
               error = Strings.lookup("check_con_err_connfex") + "\n" + e.toString();
            } catch (IOException e) {
               error = Strings.lookup("check_con_err_ioex") + "\n" + e.toString();
            } catch (IllegalArgumentException e) {
               error = Strings.lookup("check_con_err_iaex") + "\n" + e.toString();
            } catch (SecurityException e) {
               error = Strings.lookup("check_con_err_secex") + "\n" + e.toString();
            } catch (Exception e) {
               error = e.toString();
            }

            // Because this already runs off the command thread, the error is shown directly here
            // and then the menu is displayed.
            if(error != null) {
               owner.clearRequestTarget();
               DebugLog.addMessage(error);
               new DebugLog(GameCanvas2.display, Strings.lookup("error"), Strings.lookup("check_con_err") + error);
               GameMain.showForm(owner.menu);
            }
         }
      } else {
         new DebugLog(GameCanvas2.display, Strings.lookup("error"), Strings.lookup("badlogin"));
      }

   }

}
