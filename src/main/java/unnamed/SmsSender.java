package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
  extends Thread
{
  private final String address;
  private final String message;
  public boolean done = false;
  public boolean success = false;
  
  public SmsSender(String number, String text)
  {
    this.address = new StringBuffer().append("sms://").append(number).toString();
    this.message = text;
  }
  
  public final void startSend()
  {
    start();
  }
  
  public final void run()
  {
    boolean bool = true;
    MessageConnection connection = null;
    try
    {
      connection = (MessageConnection)Connector.open(this.address);
      TextMessage textMessage = (TextMessage)connection.newMessage("text");
      textMessage.setAddress(this.address);
      textMessage.setPayloadText(this.message);
      connection.send(textMessage);
    }
    catch (Throwable localThrowable)
    {
      // Any Throwable, including a missing messaging API or a bad cast, counts as failure; an
      // opened connection is still closed below.
      bool = false;
    }
    if (connection != null) {
      try
      {
        connection.close();
      }
      catch (IOException localIOException) {}
    }
    // success is set before done, so a caller that sees done reads the final result.
    this.success = bool;
    this.done = true;
  }
}
