/*
 * Keeps a shared, timestamped debug text log and shows it in a modal form. Each constructor calls
 * showDialog, which puts the form on the display and blocks the calling thread in wait() until OK
 * calls notifyAll, then restores the screen that was current before. Callers on the UI event
 * thread must therefore run it on a separate thread. addMessage can be called from anywhere to
 * append to the static log without showing anything.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DebugLog {

    /**
     * Accumulated log text; each entry begins with a newline, and the Clear command resets it to
     * empty.
     */
    public static String log = "";

    public Displayable previousDisplayable = null;

    /**
     * With log true the message is recorded with a timestamp and the whole log is shown; with
     * false the message is only shown after the log and is not stored.
     */
    public DebugLog(Display display, String message, boolean log) {
        if(log) {
            DebugLog.addMessage(message);
            message = DebugLog.log;
        } else
            message = DebugLog.log + message;
        showDialog(display, "Debug", message);
    }

    public DebugLog(Display display, String title, String message) {
        showDialog(display, title, message);
    }

    private void showDialog(final Display display, final String title, final String message) {
        previousDisplayable = display.getCurrent();
        final Form form = new Form(title);
        form.append(message);

        final Command okCmd = new Command("OK", Command.OK, 1);
        final Command clearCmd = new Command("Clear",Command.SCREEN, 2);
        final Command sendCmd = new Command("Send log to server",Command.SCREEN, 3);

        form.addCommand(okCmd);
        form.addCommand(clearCmd);
        form.addCommand(sendCmd);


        // OK wakes the thread blocked below; Clear empties both the shared log and the visible
        // form; Send posts the log and appends a note only when sendBugReport reports success.
        form.setCommandListener(new CommandListener() {
            public final void commandAction(Command c, Displayable d) {
                if(c == okCmd){
                    synchronized (DebugLog.this){
                        DebugLog.this.notifyAll();
                    }
                }else{
                    if(c == clearCmd) {
                        log = "";
                        form.deleteAll();
                    } else {
                        GameMain game =  GameMain.instance;
                        ChunkConnection connection = game.connection;
                        if(c == sendCmd && ((BackendConnection)connection).sendBugReport(log)){
                            form.append("log has been sent to server");
                        }
                    }

                }
            }
        });
        
        display.setCurrent(form);
        try{
            // Waiting on this pairs with the notifyAll on DebugLog.this in the listener; any
            // exception while waiting still falls through to restoring the previous screen.
            synchronized(this) {
                this.wait();
            }
        }catch(Exception e){}
        display.setCurrent(previousDisplayable);
    }

    /**
     * Prefixes H:MM:SS with the hour unpadded, so at 9:05:07 the log gains a newline followed by
     * "9:05:07 - msg".
     */
    public static void addMessage(String message) {
        Calendar calendar = Calendar.getInstance();
        int min = calendar.get(Calendar.MINUTE);
        String time = ""+( min < 10 ? "0" : "" ) + min;
        int s = calendar.get(Calendar.SECOND);
        time += ":" + (s < 10 ? "0" : "") + s;
        time = calendar.get(Calendar.HOUR_OF_DAY) + ":" + time;
        message = time + " - " + message;
        log += "\n" + message;
    }
}
