/*
 * Shows a URL in an editable field and, on Send, texts it by SMS to the number typed in the second
 * field. Close and a successful Send both go straight back to the browser's current list. A
 * failure instead shows an alert with the exception message and keeps this form behind it.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class LinkForm extends Form implements CommandListener {

    private Display display;

    private FileBrowser browser;

    /**
     * Filled by the constructor and editable before sending; its text becomes the message body.
     */
    private TextField urlField = new TextField("Url:", "", 255, TextField.URL);

    private TextField phoneField = new TextField("Send SMS to:", "", 255, TextField.PHONENUMBER);

    private Command closeCommand = new Command("Close", Command.BACK, 0);

    private Command sendCommand = new Command("Send", Command.OK, 0);

    public LinkForm(Display display, FileBrowser browser, String url) {
        super("Link");
        this.display = display;
        this.browser = browser;

        this.urlField.setString(url);

        this.append(this.urlField);
        this.append(this.phoneField);

        this.addCommand(this.closeCommand);
        this.addCommand(this.sendCommand);
        this.setCommandListener(this);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == this.sendCommand) {
            MessageConnection messageConnection = null;
            try {
                String destination = "sms://" + phoneField.getString();
                messageConnection =
                        (MessageConnection) Connector.open(destination);
                TextMessage textMessage =
                        (TextMessage) messageConnection.newMessage(MessageConnection.TEXT_MESSAGE);
                textMessage.setPayloadText(urlField.getString());
                messageConnection.send(textMessage);
                messageConnection.close();
            } catch (Exception exn) {
                // Closes the connection only if open succeeded, so a failed open does not cause a
                // second exception; any close error is ignored.
                try {
                    if (messageConnection != null) {
                        messageConnection.close();
                    }
                } catch (Exception closeExn) {
                }

                Alert exceptionAlert = new Alert("Exception:");
                exceptionAlert.setTimeout(Alert.FOREVER);
                exceptionAlert.setString("" + exn.getMessage());
                this.display.setCurrent(exceptionAlert, this);
                // Returning keeps this form behind the alert instead of falling through to the
                // browser screen.
                return;
            }
        }
        // Reached for Close and after a successful send.
        this.display.setCurrent(this.browser.getScreen());
    }
}
