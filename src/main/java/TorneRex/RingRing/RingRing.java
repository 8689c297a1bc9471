package TorneRex.RingRing;

import com.nokia.mid.sound.Sound;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.MessageConnection;

public class RingRing extends MIDlet implements CommandListener {
    // True if we are compiling for debugging.
    private static final boolean DEBUG = false;
    
    // The Ringtone-RTTTL String
    String melody =
    "MoonRiver:d=4,o=5,b=100:2f5,4c6,2a#5,4a.5,8g5,8f5,8d#5,2f5,4a#4,4a.5,8g5,8f5,8d#5,2f5,4a#4,2c.5,32p,2a#4,4f5,2d5,2c5,2a#4,4f5,4d.5,8c5,4a#4,4d.5,8f5,4a#5,4a.5,8g5,4a5,4g.5,8f5,4g.5";
    
    /**
     * The maximum number of characters in a ringtone.
     */
    public static final int MAX_RINGTONE_LENGTH = 400;
    /**
     * The maximum length of a phone number.
     */
    public static final int MAX_PHONE_LENGTH = 50;
    /**
     * Maximum length of a SMS.
     */
    public static final int MAX_PAYLOAD = 140;
    
    private static final String HELP_TEXT =
        "This MIDlet allows you to enter a RTTTL-formatted ringtone and " +
        "send the ringtone to a Nokia phone.\n\n" +
        "You can search on Google to get free RTTTL ringtones. This is an " +
        "example of a simple ringtone:\n" +
        "Simple: d=4, o=5, b=63: c, d, e\n\n" +
        "Enter the phone number as if you are sending an SMS to that phone. " +
        "You can send the ringtone to yourself if you enter your own " +
        "number.\n\nEnjoy!";
    
    private static final String ABOUT_TEXT =
        "RingRing 1.0 Beta\n\n" +
        "Copyright 2002 Alex Example, ExampleWorks. All Rights Reserved.\n\n" +
        "Visit http://ringring.example for more info.";
    
    /**
     * The Display reference for the current MIDlet.
     */
    private Display display;
    
    /**
     * The Exit command.
     */
    private Command exitCmd;
    /**
     * The Play Ringtone command.
     */
    private Command playCmd;
    /**
     * The Send Ringtone command.
     */
    private Command sendCmd;
    /**
     * The Help command.
     */
    private Command helpCmd;
    /**
     * The About command.
     */
    private Command aboutCmd;
    /**
     * The Dismiss command.
     */
    private Command dismissCmd;
    /**
     * The back command.
     */
    private Command backCmd;
    /**
     * The Send Phone command.
     */
    private Command sendPhoneCmd;

    /**
     * The Ringtone entry screen.
     */
    private TextBox ringtoneBox;
    
    /**
     * The information panel.
     */
    private Form infoForm;
    
    /**
     * The Information text wrapping window.
     */
    private StringItem infoText;
    
    /**
     * The error panel.
     */
    private Form errorForm;
    
    /**
     * The error text wrapping window.
     */
    private StringItem errorText;
    
    /**
     * The phone number entry screen.
     */
    private TextBox phoneBox;
    
    /**
     * The binary payload for the ringtone.
     */
    byte payload[];
    
    /**
     * The string length of the payload.
     */
    int payloadLength;
    
    /**
     * Start creating and running the MIDlet.
     *
     */
    protected void startApp() {
        // startApp runs again after a pause. This guard keeps the screens and commands from being
        // rebuilt, so the user's input is not lost.
        if (display == null) {
            // Initialize the Command objects
            exitCmd = new Command("Exit", Command.EXIT, 0);
            playCmd = new Command("Play", Command.ITEM, 0);
            sendCmd = new Command("Send", Command.ITEM, 0);
            helpCmd = new Command("Help", Command.ITEM, 0);
            aboutCmd = new Command("About", Command.ITEM, 0);
            dismissCmd = new Command("Dismiss", Command.EXIT, 0);
            backCmd = new Command("Back", Command.EXIT, 0);
            sendPhoneCmd = new Command("Send", Command.OK, 0);
            
            // Create the ringtone text box
            ringtoneBox = new TextBox("Enter Ringtone", "",
                MAX_RINGTONE_LENGTH, TextField.ANY);
            ringtoneBox.addCommand(playCmd);
            ringtoneBox.addCommand(sendCmd);
            ringtoneBox.addCommand(helpCmd);
            ringtoneBox.addCommand(aboutCmd);
            ringtoneBox.addCommand(exitCmd);
            ringtoneBox.setCommandListener(this);
            
            // Create the info Form
            infoForm = new Form("Info");
            infoText = new StringItem(null, null);
            infoForm.append(infoText);
            infoForm.addCommand(dismissCmd);
            infoForm.setCommandListener(this);
            
            // Create the phone number text box
            phoneBox = new TextBox("Enter Phone Number", "",
                MAX_PHONE_LENGTH, TextField.PHONENUMBER);
            phoneBox.addCommand(sendPhoneCmd);
            phoneBox.addCommand(backCmd);
            phoneBox.setCommandListener(this);
            
            // Create the error Form
            errorForm = new Form("Info");
            errorText = new StringItem(null,
                "Incorrect note(s) found.\n" +
                "Select Send to continue sending.\n" +
                "Or Back to cancel.");
            errorForm.append(errorText);
            errorForm.addCommand(sendPhoneCmd);
            errorForm.addCommand(backCmd);
            errorForm.setCommandListener(this);
            
            // Show the ringtone entry screen.
            display = Display.getDisplay(this);
            display.setCurrent(ringtoneBox);
        }
    }
    
    /**
     * Pause the MIDlet
     *
     */
    protected void pauseApp() {
    }
    
    /**
     * Destroy the MIDlet (do cleanup, if any)
     *
     */
    protected void destroyApp(boolean unconditional) {
    }
    
    /**
     * Respond to commands, including exit
     *
     * @param c One of the commands available on the first screen
     */
    public void commandAction(Command c, Displayable d) {
        if (c == exitCmd) {
            destroyApp(true);
            notifyDestroyed();
        } else if (c == playCmd) {
            String s = ringtoneBox.getString().trim();
            if (s.length() > 0) {
                int rc = encodeRtttl(s);
                
                if (rc > 0) {
                    String msg = "";
                    if (rc == 1) {
                        msg = "Incorrect note(s) found.";
                    } else if (rc == 2) {                    
                        msg = "Invalid RTTTL.";
                    }
                    infoText.setText(msg);
                    display.setCurrent(infoForm);
                }
                
                // Status 1 still plays the ringtone that was built from the valid notes. When that
                // happens, the warning form is shown at the same time.
                if (rc == 1 | rc == 0) {
                    new Sound(payload, 1).play(1);
                }
            }
        } else if (c == dismissCmd || c == backCmd) {
            display.setCurrent(ringtoneBox);          
        } else if (c == sendCmd) {
            String s = ringtoneBox.getString().trim();
            if (s.length() > 0) {
                int rc = encodeRtttl(s);
                
                if (rc == 2) {
                    Alert notice = new Alert(null, "Invalid RTTTL.", null,
                        AlertType.ERROR);
                    // An alert from the menu goes back to the ringtone box. The one-argument form
                    // queues behind the emulator's own return from its menu and is not covered by it.
                    display.setCurrent(notice);
                } else if (rc == 1) {
                    display.setCurrent(errorForm);
                } else {
                    display.setCurrent(phoneBox);
                }
            }
        } else if (c == sendPhoneCmd) {
            // Continue from the incorrect-notes warning to the phone number entry.
            if (display.getCurrent() == errorForm) {
                display.setCurrent(phoneBox);
            } else {
                String toNumber = phoneBox.getString().trim();

                if (toNumber.length() > 0) {
                    // The caller has already ensured the number is non-empty, which isPhoneNumber
                    // needs for its charAt(0).
                    if (isPhoneNumber(toNumber)) {
                        Alert notice;
                        
                        try {
                            sendSms(toNumber);
                            notice = new Alert("Success",
                                "Your ringtone has been sent.", null,
                                AlertType.INFO);
                        } catch (Throwable t) {
                            notice = new Alert("Error",
                                "Unexpected error when sending SMS. " + 
                                "Please try again.", null, AlertType.ERROR);
                        }
                        
                        display.setCurrent(notice, ringtoneBox);
                    } else {
                        Alert notice = new Alert("Error",
                            "Unrecognized number", null, AlertType.ERROR);
                            display.setCurrent(notice, phoneBox);
                    }
                }
            }
        } else if (c == helpCmd) {
            Alert help = new Alert("Help", HELP_TEXT, null, AlertType.INFO);
            help.setTimeout(Alert.FOREVER);
            display.setCurrent(help);
        } else if (c == aboutCmd) {
            Alert about = new Alert("About", ABOUT_TEXT, null, AlertType.INFO);
            about.setTimeout(Alert.FOREVER);
            display.setCurrent(about);
        }
    }
    
    /**
     * Tests if the string is a valid phone number.
     *
     * @param str the number to test
     */
    boolean isPhoneNumber(String str) {
        int i = 0;
        
        if (str.charAt(0) == '+') {
            i = 1;
        }
        
        for (; i<str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Send the SMS to the given destination address on port 5505.
     *
     * @param toAddr the destination address
     * @exception IOException SMS error
     */
    void sendSms(String toAddr) throws IOException {
        String dest = "sms://" + toAddr + ":5505";
        
        MessageConnection conn = null;
        try {
            // Open a connection for sending.
            conn = (MessageConnection)Connector.open(dest);

            // Create a new message.
            BinaryMessage msg = (BinaryMessage)conn.newMessage(
                MessageConnection.BINARY_MESSAGE);
                
            // Set the payload data of the message
            msg.setPayloadData(payload);
            
            // Send the message.
            conn.send(msg);
        } catch (Throwable t) {
            throw new IOException();
        } finally {
            // Close the connection when finished with it.
            if (conn != null) {
                conn.close();
            }
        }
    }
    
    /**
     * Encode the given octave.
     * @exception IOException conversion error.
     */
    int encodeOctave(int octave) throws IOException {
        if (octave >= 4 && octave <= 7) {
            return octave - 4;
        } else {
            throw new IOException();
        }
    }
    
    /**
     * Encode the given tempo.
     * @exception IOException conversion error.
     */
    int encodeTempo(int tempo) throws IOException {
        int bps;
        
        switch (tempo) {
            case 900: bps = 31; break;
            case 800: bps = 30; break;
            case 715: bps = 29; break;
            case 635: bps = 28; break;
            case 565: bps = 27; break;
            case 500: bps = 26; break;
            case 450: bps = 25; break;
            case 400: bps = 24; break;
            case 355: bps = 23; break;
            case 320: bps = 22; break;
            case 285: bps = 21; break;
            case 250: bps = 20; break;
            case 225: bps = 19; break;
            case 200: bps = 18; break;
            case 180: bps = 17; break;
            case 160: bps = 16; break;
            case 140: bps = 15; break;
            case 125: bps = 14; break;
            case 112: bps = 13; break;
            case 100: bps = 12; break;
            case  90: bps = 11; break;
            case  80: bps = 10; break;
            case  70: bps =  9; break;
            case  63: bps =  8; break;
            case  56: bps =  7; break;
            case  50: bps =  6; break;
            case  45: bps =  5; break;
            case  40: bps =  4; break;
            case  35: bps =  3; break;
            case  31: bps =  2; break;
            case  28: bps =  1; break;
            case  25: bps =  0; break;
            default:
                throw new IOException();
        }
        
        return bps;
    }
    
    /**
     * Encode the given note name.
     * @exception IOException conversion error.
     */
    int encodeNote(char name, char accidental) throws IOException {
        int note;
        
        if (accidental == '#') {
            switch (name) {
                case 'c': note =  2; break;
                case 'd': note =  4; break;
                case 'f': note =  7; break;
                case 'g': note =  9; break;
                case 'a': note = 11; break;
                default:
                    throw new IOException();
            }
        } else {
            switch (name) {
                case 'p': note =  0; break;
                case 'c': note =  1; break;
                case 'd': note =  3; break;
                case 'e': note =  5; break;
                case 'f': note =  6; break;
                case 'g': note =  8; break;
                case 'a': note = 10; break;
                case 'b':
                case 'h': note = 12; break;
                default:
                    throw new IOException();
            }
        }
        
        return note;
    }
    
    /**
     * Encode the given duration value.
     * @exception IOException conversion error.
     */
    int encodeDuration(int duration) throws IOException {
        int value;
        
        switch (duration) {
            case  1: value = 0; break;
            case  2: value = 1; break;
            case  4: value = 2; break;
            case  8: value = 3; break;
            case 16: value = 4; break;
            case 32: value = 5; break;
            default:
                throw new IOException();
        }
        
        return value;
    }
    
    /**
     * Encode the RTTTL string into the binary payload.
     *
     * @return 0 on success, 1 if incorrect notes were skipped, 2 if the RTTTL
     *         is invalid
     */
    public int encodeRtttl(String s) {
        int status = 0;
        
        // The ringtone is written bit by bit; the note count is patched into
        // the payload once all notes are known.
        BitWriter bw = new BitWriter();
        
        // Push the Data Type single Byte
        bw.write((byte)0x02, 8);
        
        // Push the full length byte
        bw.write((byte)0x4A, 8);
        
        // Push the 7-bit command part
        bw.write((byte)0x1D, 7);
        
        // Push RingTone Format Version bits (1), 3-bits in total
        bw.write((byte)0x01, 3);

        // Any exception in this block, such as a missing ':' making substring fail, a non-numeric
        // field or an unsupported tempo or default octave, makes the whole string invalid and
        // returns 2. The payload is then left as it was.
        try {
            // Split RTTTL into three parts
            int indexOfParts = s.indexOf(':');
            
            // Push Name length bits (4-bit)
            String name = s.substring(0, indexOfParts).trim();
            int nameLength = name.length();
            if (nameLength > 15) {
                throw new IOException();
            }
            bw.write((byte)nameLength, 4);
            
            // Push Name bits (8-bit chars)
            for (int i=0; i<nameLength; i++) {
                bw.write((byte)name.charAt(i), 8);
            }
            
            // Get attributes
            int indexOfTempo = s.indexOf(':', indexOfParts+1);
            String attrs = s.substring(indexOfParts+1, indexOfTempo).trim();
            // The trailing comma lets the last attribute be cut with indexOf(',') like the others.
            attrs += ',';
            int indexOfNotes = indexOfTempo+1;
            
            // Get the default duration.
            int defaultDuration;
            int fieldStart = attrs.indexOf("d=");
            if (fieldStart != -1) {
                int fieldEnd = attrs.indexOf(',', fieldStart);
                String durationS = attrs.substring(fieldStart+2, fieldEnd);
                defaultDuration = Integer.parseInt(durationS);
            } else {
                defaultDuration = 4;
            }
            
            // Get the default octave.
            int defaultOctave;
            fieldStart = attrs.indexOf("o=");
            if (fieldStart != -1) {
                // Only the single character after "o=" is read, so the default octave must be one
                // digit.
                int fieldEnd = fieldStart + 3;
                String octaveS = attrs.substring(fieldStart+2, fieldEnd);
                defaultOctave = Integer.parseInt(octaveS);
            } else {
                defaultOctave = 6;
            }

            // Get the tempo.
            int tempo;
            fieldStart = attrs.indexOf("b=");
            if (fieldStart != -1) {
                int fieldEnd = attrs.indexOf(',', fieldStart);
                String tempoS = attrs.substring(fieldStart+2, fieldEnd);
                tempo = Integer.parseInt(tempoS);
            } else {
                tempo = 63;
            }
            
            // Push Tempo-Change Value (5-bit)
            bw.write((byte)0x01, 8);
            bw.write((byte)0, 3); // Padding
            bw.write((byte)0, 2); // Lead-In
            bw.write((byte)0, 4); // Unknown
            bw.write((byte)0, 8); // Unknown
            bw.write((byte)4, 3); // Unknown
            bw.write((byte)encodeTempo(tempo), 5);
            
            int octave = encodeOctave(defaultOctave);
            
            // Push Change-Octave bits (3-bit marker), Octave bits
            bw.write((byte)0x02, 3);
            bw.write((byte)octave, 2);
            
            // Write music notes
            int numNotes = 2;
            int notesL = s.length();
            for (int i=indexOfNotes; i<notesL;) {
                // Find the end of the note or end of the string.
                // We do it this way so we have bounds on the notes.
                int delimIndex = s.indexOf(',', i);
                if (delimIndex == -1) {
                    delimIndex = notesL;
                }
                
                String note = s.substring(i, delimIndex).trim().toLowerCase();
                
                try {
                    int noteLength = note.length();
                    int j = 0;

                    if (noteLength > 0) {
                        int duration = defaultDuration;
                        
                        // Check for duration.
                        if (Character.isDigit(note.charAt(0))) {
                            // A token that is a lone digit fails here on charAt(1) and is counted
                            // as an incorrect note.
                            if (Character.isDigit(note.charAt(1))) {
                                // Two digits.
                                duration = 
                                    (10 * Character.digit(note.charAt(0), 10)) +
                                        Character.digit(note.charAt(1), 10);
                                j = 2;
                            } else {
                                // One digit.
                                duration = Character.digit(note.charAt(0), 10);
                                j = 1;
                            }
                        }
                        int encodedDuration = encodeDuration(duration);
                        
                        // Check notename (and accidental).
                        if (Character.isLowerCase(note.charAt(j))) {
                            int encodedNote;
                            // The bounds check stops a note name at the end of the token from
                            // reading past it.
                            if (j+1 < noteLength  && note.charAt(j+1) == '#') {
                                encodedNote = encodeNote(note.charAt(j), '#');
                                j+=2;
                            } else {
                                encodedNote = encodeNote(note.charAt(j), (char)0);
                                j+=1;
                            }
                            
                            // We force no dot yet.
                            int dotted = 0;
                            
                            // Check for fullstop (dotted note).
                            if (j < noteLength && note.charAt(j) == '.') {
                                dotted = 1;
                                j++;
                            }
                            
                            // Work out octave.
                            int noteOctave;
                            if (j < noteLength && Character.isDigit(note.charAt(j))) {
                                noteOctave =
                                    Character.digit(note.charAt(j), 10);
                                j++;
                            } else {
                                noteOctave = defaultOctave;
                            }
                            
                            // Check that we encoded all the characters.
                            if (j == noteLength) {
                                // An octave instruction is emitted only when the octave differs
                                // from the last one written. A run of notes in one octave
                                // therefore costs no extra bits.
                                int oldOctave = octave;
                                octave = encodeOctave(noteOctave);
                            
                                // Push the new octave
                                if (oldOctave != octave) {
                                    // Push Change-Octave bits
                                    bw.write((byte)0x02, 3);
                                    bw.write((byte)octave, 2);
                                    numNotes++;
                                }
                            
                                // Push Change-Note bits (3-bit marker), Note bits
                                bw.write((byte)0x01, 3);
                                bw.write((byte)encodedNote, 4);
                                bw.write((byte)encodedDuration, 3);
                            
                                // Mark dotted?
                                bw.write((byte)dotted, 2);
                            
                                numNotes++;
                            } else {
                                throw new IOException();
                            }
                        } else {
                            throw new IOException();
                        }
                    }
                } catch (Throwable t) {
                    status = 1;
                }
                
                // Move index to next character after the ',' or the end of the
                // string.
                i = delimIndex+1;
            }

            // Flushing first keeps the end-of-data marker byte-aligned. Without it, the marker
            // would be merged into the last partly filled byte.
            bw.flush();
            
            // Write the end of data marker (1 byte)
            bw.write((byte)0x00, 8);
            
            payload = bw.toByteArray();
            payloadLength = bw.size();
            
            // Push Number of Notes, 7-bit, 1-bit integer
            if ((numNotes & 0x80) > 0) {
                payload[5 + nameLength] |= 0x01;
            }

            // 7-bit of integer
            payload[6 + nameLength] |= numNotes << 1;
        } catch (Throwable t) {
            status = 2;
        }
        
        return status;
    }
}
