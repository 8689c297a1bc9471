/*
 * Drives the RingRing MIDlet inside one headless MicroEmulator session that starts once for the
 * whole class, so every test shares the MIDlet, its display and the first text box it showed. The
 * UI tests return to that box, type text, and press soft keys by their labels. They then read the
 * screen, or the tone and SMS recorded in Sound.lastPlayed and Connection.lastSent, and each step
 * waits in screen() for the phone's event thread to catch up. The other tests call the MIDlet's
 * encoders and encodeRtttl directly and read its payload bit by bit. The exit test is ordered last
 * because it ends the shared MIDlet.
 */
package TorneRex.RingRing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.nokia.mid.sound.Sound;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.cldc.sms.Connection;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.impl.ui.CommandManager;

/** Runs RingRing in MicroEmulator without a window and presses its commands as a user would. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RingRingTest {
    /**
     * Both playing and sending SIMPLE must produce SIMPLE_HEX, so this one constant shows that the
     * two paths encode alike.
     */
    static final String SIMPLE = "simple:d=4,o=5,b=63:c,d,e";
    static final String SIMPLE_HEX = "024a3a59cda5b5c1b19404000b1092282682a800";

    static RingRing midlet;
    static Display display;
    static Displayable ringtoneBox;

    @BeforeAll
    static void start() throws Exception {
        // The cast below and the static fields the tests read both need the MIDlet to be loaded by
        // the same class loader as the test.
        Headless.main(new String[] {"--usesystemclassloader", "TorneRex.RingRing.RingRing"});
        midlet = (RingRing) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        ringtoneBox = screen();
    }

    @BeforeEach
    void backToRingtone() throws Exception {
        // A test may leave an alert, form or menu showing, so each test starts back on the
        // ringtone box. Clearing both recorders lets a null check prove that this test played or
        // sent nothing.
        display.setCurrent(ringtoneBox);
        screen();
        Sound.lastPlayed = null;
        Connection.lastSent = null;
    }

    /** Waits for the phone's queued events, then for the screen changes that those queue, and returns the screen. */
    static Displayable screen() throws InterruptedException {
        // callSerially runs the latch only after the events already queued. The first round drains
        // those events, and the second drains the screen changes they queued in turn.
        for (int round = 0; round < 2; round++) {
            CountDownLatch done = new CountDownLatch(1);
            display.callSerially(done::countDown);
            done.await(5, TimeUnit.SECONDS);
        }
        return display.getCurrent();
    }

    /** Presses the soft key that shows this label; the phone handles it on its event thread. */
    static void press(String label) throws Exception {
        // This is taken before dispatch, so the command goes to the screen it was shown on and not
        // to whatever screen follows.
        Displayable shown = screen();
        for (Object key : DeviceFactory.getDevice().getSoftButtons()) {
            Command c = ((SoftButton) key).getCommand();
            if (c != null && c.getLabel().equals(label)) {
                display.callSerially(() -> {
                    // The Menu key opens the emulator's command menu instead of reaching the
                    // MIDlet's listener, so it goes through CommandManager.
                    if (c == CommandManager.CMD_MENU) {
                        CommandManager.getInstance().commandAction(c);
                    } else {
                        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, shown);
                    }
                });
                screen();
                return;
            }
        }
        fail("no " + label + " key on " + shown.getTitle());
    }

    /** Opens the phone's menu and selects this entry in it. */
    static void choose(String label) throws Exception {
        press("Menu");
        List menu = (List) screen();
        // If no entry matches, nothing is selected here, and Select then takes whatever the list
        // already had selected.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(label)) {
                menu.setSelectedIndex(i, true);
            }
        }
        press("Select");
    }

    /**
     * Replaces the whole text of the current screen. That screen must be a TextBox, or the cast
     * throws ClassCastException.
     */
    static void type(String text) throws Exception {
        ((TextBox) screen()).setString(text);
    }

    static String shownText() throws Exception {
        Displayable shown = screen();
        // An Alert gives its text directly. Any other screen is treated as a Form whose first item
        // is a StringItem.
        return shown instanceof Alert ? ((Alert) shown).getString() : ((StringItem) ((Form) shown).get(0)).getText();
    }

    static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    static String bits(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) {
            // & binds tighter than |, so the byte's unsigned value gets a ninth bit set, and
            // dropping that leading 1 keeps the zeros. For example, 0x05 gives 100000101 and then
            // 00000101, and the string counts bits from the top bit of byte 0.
            s.append(Integer.toBinaryString(b & 0xff | 0x100).substring(1));
        }
        return s.toString();
    }

    @Test
    void startsOnTheRingtoneBox() {
        assertEquals("Enter Ringtone", ringtoneBox.getTitle());
    }

    @Test
    void playSoundsTheEncodedRingtoneAndWarns() throws Exception {
        type(SIMPLE);
        press("Play");
        assertEquals(SIMPLE_HEX, hex(Sound.lastPlayed));
        assertSame(ringtoneBox, screen());

        // zz is not a note, but the tune still plays without it, so a payload is recorded along
        // with the warning.
        type("simple:d=4,o=5,b=63:c,zz,e");
        press("Play");
        assertEquals("Incorrect note(s) found.", shownText());
        assertEquals("024a3a59cda5b5c1b1940400091092282a8000", hex(Sound.lastPlayed));
        press("Dismiss");
        assertSame(ringtoneBox, screen());

        // The earlier play left a tone here, and clearing it lets assertNull show that invalid
        // text plays nothing.
        Sound.lastPlayed = null;
        type("bad");
        press("Play");
        assertEquals("Invalid RTTTL.", shownText());
        assertNull(Sound.lastPlayed);
    }

    @Test
    void sendDeliversTheRingtoneToPort5505() throws Exception {
        type(SIMPLE);
        choose("Send");
        assertEquals("Enter Phone Number", screen().getTitle());
        type("5551234");
        press("Send");
        // The typed number plus port 5505 make up the SMS address, and the payload matches what
        // Play sounded.
        assertEquals("sms://5551234:5505", Connection.lastSent.getAddress());
        assertEquals(SIMPLE_HEX, hex(Connection.lastSent.getPayloadData()));
        assertEquals("Success", screen().getTitle());
    }

    @Test
    void sendRefusesBadInput() throws Exception {
        type("bad");
        choose("Send");
        assertEquals("Invalid RTTTL.", shownText());

        // The alert from the refused send is still showing, and type needs the ringtone box.
        display.setCurrent(ringtoneBox);
        type("simple:d=4,o=5,b=63:c,zz,e");
        choose("Send");
        assertEquals("Incorrect note(s) found.\nSelect Send to continue sending.\nOr Back to cancel.", shownText());
        // Back abandons the send. Choosing Send again and then pressing Send in the warning goes
        // on to the number screen.
        press("Back");
        assertSame(ringtoneBox, screen());
        choose("Send");
        press("Send");
        assertEquals("Enter Phone Number", screen().getTitle());
        type("55a1");
        press("Send");
        assertEquals("Unrecognized number", shownText());
        assertNull(Connection.lastSent);
    }

    @Test
    void helpAndAboutShowTheirTexts() throws Exception {
        choose("Help");
        assertEquals("Help", screen().getTitle());
        assertEquals(Alert.FOREVER, ((Alert) screen()).getTimeout());
        assertTrue(shownText().startsWith("This MIDlet allows you to enter a RTTTL"));
        display.setCurrent(ringtoneBox);
        choose("About");
        assertEquals("About", screen().getTitle());
        assertTrue(shownText().startsWith("RingRing 1.0 Beta"));
    }

    /**
     * After Exit, MicroEmulator's launcher becomes the current MIDlet, so no test after this one
     * could drive RingRing.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void exitEndsTheMidlet() throws Exception {
        choose("Exit");
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
    }

    @Test
    void encodersMapEachValueAndRefuseOthers() throws Exception {
        // Each value's position in its table is its expected code: tempos give 0 to 31, durations
        // 1 to 32 give 0 to 5, and octaves 4 to 7 give 0 to 3.
        int[] tempos = {25, 28, 31, 35, 40, 45, 50, 56, 63, 70, 80, 90, 100, 112, 125, 140, 160, 180, 200,
            225, 250, 285, 320, 355, 400, 450, 500, 565, 635, 715, 800, 900};
        for (int i = 0; i < tempos.length; i++) {
            assertEquals(i, midlet.encodeTempo(tempos[i]));
        }
        // Each note takes two characters, a letter and then a sharp or a space, so p is 0 and b is
        // 12. The 'h' check below shows that h with no second character also gives 12.
        String notes = "p c c#d d#e f f#g g#a a#b ";
        for (int i = 0; i < 13; i++) {
            assertEquals(i, midlet.encodeNote(notes.charAt(2 * i), notes.charAt(2 * i + 1)));
        }
        assertEquals(12, midlet.encodeNote('h', (char) 0));
        int[] durations = {1, 2, 4, 8, 16, 32};
        for (int i = 0; i < durations.length; i++) {
            assertEquals(i, midlet.encodeDuration(durations[i]));
        }
        for (int octave = 4; octave <= 7; octave++) {
            assertEquals(octave - 4, midlet.encodeOctave(octave));
        }
        assertThrows(IOException.class, () -> midlet.encodeTempo(64));
        assertThrows(IOException.class, () -> midlet.encodeNote('e', '#'));
        assertThrows(IOException.class, () -> midlet.encodeNote('x', (char) 0));
        assertThrows(IOException.class, () -> midlet.encodeDuration(3));
        assertThrows(IOException.class, () -> midlet.encodeOctave(8));
    }

    @Test
    void noteInstructionsAndCountLandInTheirBits() {
        // Name "x": the note count fills bits 55-62, the first note starts at bit 76.
        assertEquals(0, midlet.encodeRtttl("x:d=4,o=5,b=63:16c#.6"));
        // Bits 55 to 62 straddle bytes 6 and 7, since 55 = 6*8+7. By the accounting below,
        // 00000100 counts four: the note, the tempo, the first octave and the change to octave 6.
        String b = bits(midlet.payload);
        assertEquals("00000100", b.substring(55, 63));
        assertEquals("01010" + "001" + "0010" + "100" + "01", b.substring(76, 93));

        StringBuilder many = new StringBuilder("x:o=5:c6");
        // c6 followed by 127 plain c notes makes 128 notes, and the first plain c drops back to
        // the default octave 5.
        for (int i = 0; i < 127; i++) {
            many.append(",c");
        }
        assertEquals(0, midlet.encodeRtttl(many.toString()));
        // 128 notes, the tempo, the first octave and two octave changes.
        assertEquals("10000100", bits(midlet.payload).substring(55, 63));
    }

    @Test
    void missingAttributesTakeTheirDefaults() {
        midlet.encodeRtttl("x:d=4,o=6,b=63:c");
        byte[] explicit = midlet.payload;
        // Equal bytes show that an empty attribute section means d=4, o=6, b=63.
        assertEquals(0, midlet.encodeRtttl("x::c"));
        assertArrayEquals(explicit, midlet.payload);
    }

    @Test
    void badRingtonesAreRefusedAndBadNotesSkipped() {
        // Return 2 refuses the whole ringtone: a 16-character name, tempo 64, octave 8, or no
        // notes section. Return 1 means a note with no letter, with octave 9 or with duration 3
        // was skipped, and 0 shows that 15 characters is the longest name allowed.
        assertEquals(2, midlet.encodeRtttl("sixteen-letters!:d=4:c"));
        assertEquals(2, midlet.encodeRtttl("x:d=4,o=5,b=64:c"));
        assertEquals(2, midlet.encodeRtttl("x:d=4,o=8:c"));
        assertEquals(2, midlet.encodeRtttl("x:d=4"));
        assertEquals(1, midlet.encodeRtttl("x::8,c"));
        assertEquals(1, midlet.encodeRtttl("x::c9,c"));
        assertEquals(1, midlet.encodeRtttl("x::3c,c"));
        assertEquals(0, midlet.encodeRtttl("fifteen-letters:d=4:c"));
    }
}
