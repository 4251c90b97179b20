package com.dralevan.cryptohelper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ClipboardManager clipboard;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        clipboard = activity.getSystemService(ClipboardManager.class);
    }

    private void click(int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void assertShown(int shown) {
        for (int id : new int[] {R.id.mainv, R.id.analyzev, R.id.keygenv}) {
            assertEquals(id == shown ? View.VISIBLE : View.INVISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    private void assertToast(int message) {
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startShowsTextScreenWithSecureKeyTicked() {
        assertShown(R.id.mainv);
        assertTrue(((CheckBox) activity.findViewById(R.id.seckey)).isChecked());
        assertTrue(activity.secKeyEnabled);
        assertFalse(((CheckBox) activity.findViewById(R.id.injector)).isChecked());
    }

    @Test
    public void screenButtonsShowTheirScreen() {
        click(R.id.analysis);
        assertShown(R.id.analyzev);
        click(R.id.keygen);
        assertShown(R.id.keygenv);
        click(R.id.textcrypt);
        assertShown(R.id.mainv);
    }

    @Test
    public void checkBoxesSetTheirFlags() {
        click(R.id.injector);
        click(R.id.hex);
        click(R.id.seckey);
        click(R.id.AESlayer);
        assertTrue(activity.injectorEnabled && activity.hexEnabled && activity.aesLayerEnabled);
        assertFalse(activity.secKeyEnabled);
    }

    private String roundTrip(String plain, String key) {
        type(R.id.input, plain);
        type(R.id.key, key);
        click(R.id.encrypt);
        String cipher = text(R.id.out);
        assertNotEquals(plain, cipher);
        type(R.id.input, cipher);
        click(R.id.decrypt);
        assertEquals(plain, text(R.id.out));
        return cipher;
    }

    @Test
    public void decryptGivesBackWhatEncryptWasGiven() {
        StringBuilder supported = new StringBuilder("\t\n\u000B\u000C\r");
        for (char c = ' '; c <= '~'; c++) supported.append(c);
        assertEquals(supported.toString(), activity.getString(R.string.charset));
        String plain = "Line one\n\t\"quoted\" 'x' ~\nlast " + supported + "~";

        roundTrip(plain, "secret");
        click(R.id.hex);
        assertTrue(roundTrip(plain, "secret").matches("([0-9a-f]{2}){" + plain.length() + "}"));
        click(R.id.hex);
        click(R.id.injector);
        assertTrue(roundTrip(plain, "secret").length() > plain.length());
        click(R.id.injector);
        click(R.id.seckey);
        roundTrip(plain, "secret");
    }

    @Test
    public void encryptAndDecryptToastTheirMistakes() {
        click(R.id.encrypt);
        assertToast(R.string.CheckInput);
        ShadowToast.reset();
        click(R.id.decrypt);
        assertToast(R.string.CheckInput);

        type(R.id.out, "before");
        type(R.id.input, "caf\u00e9");
        click(R.id.encrypt);
        assertEquals(activity.getString(R.string.UnsupportedInput, "\u00e9, "), ShadowToast.getTextOfLatestToast());
        assertEquals("before", text(R.id.out));

        click(R.id.seckey);
        type(R.id.input, "plain");
        click(R.id.encrypt);
        assertToast(R.string.UseCustomKey);
        assertEquals(5, text(R.id.out).length());
    }

    @Test
    public void clearEmptiesInputKeyAndOutput() {
        type(R.id.input, "a");
        type(R.id.key, "b");
        type(R.id.out, "c");
        click(R.id.clear);
        assertEquals("", text(R.id.input) + text(R.id.key) + text(R.id.out));
    }

    @Test
    public void pastePutsClipboardIntoInput() {
        click(R.id.paste);
        assertToast(R.string.clipboard_paste_error);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "pasted"));
        click(R.id.paste);
        assertEquals("pasted", text(R.id.input));
        ShadowToast.reset();
        clipboard.setPrimaryClip(ClipData.newRawUri("u", Uri.parse("content://x/y")));
        click(R.id.paste);
        assertToast(R.string.clipboard_paste_error);
        assertEquals("pasted", text(R.id.input));
    }

    @Test
    public void copyPutsOutputOnClipboard() {
        click(R.id.copy);
        assertFalse(clipboard.hasPrimaryClip());
        type(R.id.out, "cipher");
        click(R.id.copy);
        assertEquals("cipher", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertToast(R.string.clipboard_copy_success);
    }

    @Test
    public void shareStartsChooserWithOutput() {
        click(R.id.share);
        assertNull(shadowOf(activity).getNextStartedActivity());
        type(R.id.out, "cipher");
        click(R.id.share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("cipher", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(activity.getString(R.string.ConfidentialMessage), send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void analyzeCountsEachCharacter() {
        click(R.id.analysis);
        type(R.id.IN, "aab c\n\u0001");
        click(R.id.analyze);
        String expected = activity.getString(R.string.nonprint) + " 1: 1\n" + activity.getString(R.string.NewLine)
                + ": 1\n" + activity.getString(R.string.Space) + " : 1\na : 2\nb : 1\nc : 1\n";
        assertEquals(expected, text(R.id.OUT));
        type(R.id.IN, "");
        click(R.id.analyze);
        assertEquals(expected, text(R.id.OUT));
        type(R.id.IN, "\u03a9\u03a9");
        click(R.id.analyze);
        assertEquals("\u03a9 : 2\n", text(R.id.OUT));
    }

    @Test
    public void pasteForAnalysisPutsClipboardIntoIN() {
        click(R.id.analysis);
        click(R.id.pastefor2);
        assertToast(R.string.clipboard_paste_error);
        clipboard.setPrimaryClip(ClipData.newPlainText("t", "pasted"));
        click(R.id.pastefor2);
        assertEquals("pasted", text(R.id.IN));
        ShadowToast.reset();
        clipboard.setPrimaryClip(ClipData.newRawUri("u", Uri.parse("content://x/y")));
        click(R.id.pastefor2);
        assertToast(R.string.clipboard_paste_error);
        assertEquals("pasted", text(R.id.IN));
    }

    @Test
    public void resetEmptiesAnalysis() {
        click(R.id.analysis);
        type(R.id.IN, "a");
        type(R.id.OUT, "b");
        click(R.id.reset);
        assertEquals("", text(R.id.IN) + text(R.id.OUT));
    }

    @Test
    public void generateMakesRandomPrintableKeyOfGivenLength() {
        click(R.id.keygen);
        type(R.id.keylength, "3x2");
        click(R.id.generate);
        assertEquals("32", text(R.id.keylength));
        String first = text(R.id.keyout);
        assertTrue(first.matches("[ -~]{32}"));
        click(R.id.generate);
        assertNotEquals(first, text(R.id.keyout));

        type(R.id.keylength, "x");
        click(R.id.generate);
        assertEquals("150", text(R.id.keylength));
        assertEquals(150, text(R.id.keyout).length());
    }

    @Test
    public void copyKeyPutsKeyOnClipboard() {
        click(R.id.keygen);
        click(R.id.copykey);
        assertFalse(clipboard.hasPrimaryClip());
        type(R.id.keyout, "key");
        click(R.id.copykey);
        assertEquals("key", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertToast(R.string.clipboard_copy_success);
    }
}
