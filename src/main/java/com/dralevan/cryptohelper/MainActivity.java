/*
 * Implements a single-screen Android text cipher with three switchable panels: encrypt/decrypt,
 * character-frequency analysis, and random key generation. encrypt and decrypt both append a
 * newline to the key and pass it through mixWithHash, then shift each character's index in a
 * resource-defined alphabet by the matching key index, wrapping around the alphabet length. Option
 * fields set by pollCheckboxes steer these calls: one adds hash mixing, one inserts random filler
 * on wraparound, and one selects hex encoding. Encrypt and decrypt must use the same option
 * settings and key for a round trip to succeed. The remaining handlers clear, copy, paste and
 * share field contents, or switch panels through visibleView.
 */
package com.dralevan.cryptohelper;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

public class MainActivity extends AppCompatActivity {


    /**
     * Panel selector read by updateViewVisibility: 0 is the cipher panel, 1 the analysis panel, 2
     * the key generator.
     */
    int visibleView = 0;
    boolean injectorEnabled = false;
    boolean hexEnabled = false;
    /**
     * Starts true, so keys are hash-mixed unless the user unchecks the option.
     */
    boolean secKeyEnabled = true;
    boolean aesLayerEnabled = false;
    /**
     * Masks each signed digest byte to 0..255 before hex conversion in mixWithHash.
     */
    int byteMask = 255;
    int scratchCounter =0;

    // Swaps out layouts
    private void updateViewVisibility(){
        ScrollView mainv = (ScrollView) findViewById(R.id.mainv);
        ScrollView analyzev = (ScrollView) findViewById(R.id.analyzev);
        RelativeLayout keygenv = (RelativeLayout) findViewById(R.id.keygenv);


        // Hiding all three panels first means at most one is visible afterwards; a value other
        // than 0, 1 or 2 leaves all hidden.
        mainv.setVisibility(View.INVISIBLE);
        analyzev.setVisibility(View.INVISIBLE);
        keygenv.setVisibility(View.INVISIBLE);


        if(visibleView == 0){
            mainv.setVisibility(View.VISIBLE);
        }else if (visibleView == 1){
            analyzev.setVisibility(View.VISIBLE);
        }else if(visibleView == 2){
            keygenv.setVisibility(View.VISIBLE);
        }

    }

    // Interleaves the input with its SHA-512 hex digest
    public String mixWithHash (String inputToHash){

        if(secKeyEnabled){

            String mixedOutput = "";
            String hashAsHex = null;

            // Get SHA-512 hash, translate to hex (string)
            try {
                MessageDigest sha512;
                sha512 = MessageDigest.getInstance("SHA-512");
                // getBytes uses the platform default charset, so non-ASCII keys hash according to
                // that setting.
                sha512.update(inputToHash.getBytes());
                byte byteArr[] = sha512.digest();

                StringBuffer sbuff = new StringBuffer();

                for ( int i=0; i < byteArr.length; i++) {
                    // Adding 0x100 forces a three-digit hex string, and dropping the first digit
                    // keeps a zero-padded pair. For example, byte 0x0a gives 0x10a, "10a", then
                    // "0a". The full SHA-512 result is 128 hex characters.
                    sbuff.append(Integer.toString((byteArr[i] & byteMask) + 0x100, 16).substring(1));
                }

                hashAsHex = sbuff.toString();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            boolean shortestIsInput;

            // The interleave runs only as far as the shorter of the key and the 128-character
            // hash. The rest of the longer string is appended unchanged afterwards.
            if (inputToHash.length() < hashAsHex.length())
                shortestIsInput = true;
            else shortestIsInput = false;

            int shortestInputOrHash;
            if(shortestIsInput)
                shortestInputOrHash = inputToHash.length();
            else
                shortestInputOrHash = hashAsHex.length();

            int oddEven;

            int counter;

            // Each step emits one key character followed by one hash character. For key "ab\n",
            // the output is a, h0, b, h1', newline, h2', then hash characters from index 3 onward.
            // Here 'a' (0x61) is odd and leaves h0 unchanged, while 'b' and newline have even
            // codes and alter h1 and h2.
            for( counter = 0; counter < shortestInputOrHash; counter++){
                char tmpChar = hashAsHex.charAt(counter);

                mixedOutput += inputToHash.charAt(counter);

                oddEven = inputToHash.charAt(counter);

                // When the key character has an even code, hash digits move down by 10 into
                // punctuation ('5', 0x35, becomes '+', 0x2B). Lowercase a-f becomes uppercase.
                if(oddEven % 2 == 0){
                    //If numbers
                    if((tmpChar >= 0x30 && tmpChar <= 0x39)){
                        tmpChar = (char) (tmpChar - 10);
                    }
                    if(tmpChar >= 0x61 && tmpChar <= 0x7a){
                        tmpChar = (char) (tmpChar - 0x20);
                    }
                }


                mixedOutput += tmpChar;

            }

            // counter now equals the shorter length, so substring(counter) supplies exactly the
            // unused tail of the longer string.
            if(shortestIsInput)
                mixedOutput += hashAsHex.substring(counter);
            else mixedOutput += inputToHash.substring(counter);

            return mixedOutput;

        }else return inputToHash;

    }

    /**
     * Returns true when any character falls outside tab through carriage return (0x9-0xd) and
     * printable ASCII (0x20-0x7e). The offending characters are listed in a long toast. encrypt
     * stops when this returns true.
     */
    public boolean hasUnsupportedChars(String inputBuffer, String alphabet){

        int length = inputBuffer.length();

        String charList ="";
        boolean unsuportedCharDetected = false;

        int characterCode;
        int i;
        for(i=0;i<length;i++){

            characterCode = inputBuffer.charAt(i);

            // Only whitespace controls and printable ASCII are supported
            if((characterCode<0x9 || characterCode>0xd)
                    &&(characterCode<0x20||characterCode>0x7e)) {
                charList = charList + inputBuffer.charAt(i) + ", ";
                unsuportedCharDetected = true;
            }

        }

        if(unsuportedCharDetected== true){
            String toastMessage = getString(R.string.UnsupportedInput);
            // The resource string is used as a format pattern, and the comma-separated list of
            // rejected characters fills it.
            toastMessage = String.format(toastMessage,charList);

            Toast toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG );
            toast.show();
        }

        return unsuportedCharDetected;
    }



    /**
     * Builds a frequency table of the analysis input and writes one "character : count" line per
     * distinct character, in character-code order. Empty input leaves the output untouched.
     */
    public void analyze(View view){
        EditText IN = (EditText) findViewById(R.id.IN);
        TextView OUT = (TextView) findViewById(R.id.OUT);

        String inputBuffer = IN.getText().toString();

        // One slot for every possible char value (0..0xFFFF), so any character indexes it directly
        // without bounds checks.
        int[]countTable = new int[0x10000];

        String printBuffer ="";

        int inputLength = inputBuffer.length();

        if(inputLength>0){

            for(int i=0;i<countTable.length;i++){
                countTable[i] = 0;
            }

            for(int i = 0; i<inputLength;i++){
                countTable[inputBuffer.charAt(i)] ++;
            }

            String NewLine = getString(R.string.NewLine);
            String Nonprint = getString(R.string.nonprint) + " ";
            String Space = getString(R.string.Space);

            for(int i = 0;i<countTable.length;i++){
                if(countTable[i] > 0){
                    // If printable
                    if((i>=0x20&&i<=0x7f)||i>=0xa0){
                        // If space
                        if(i == 0x20) {
                            printBuffer+=Space;
                        // If printable but not space
                        }else printBuffer+=(char)(i);
                        printBuffer+=" : ";
                        printBuffer+=countTable[i];
                        printBuffer+="\n";
                    // If unprintable
                    }else{
                        if(i == 0xa){
                            printBuffer+=NewLine ;
                        }else{
                            printBuffer+=Nonprint;
                            printBuffer+=i;
                        }
                        printBuffer+=": ";
                        printBuffer+=countTable[i];
                        printBuffer+="\n";
                    }
                }
            }
            OUT.setText(printBuffer);
        }

    }

    // Clears the input, key and output fields
    public void clear(View view){
        EditText clearIN = (EditText) findViewById(R.id.input);
        EditText clearKEY = (EditText) findViewById(R.id.key);
        EditText clearOUT = (EditText) findViewById(R.id.out);

        clearIN.setText("");
        clearKEY.setText("");
        clearOUT.setText("");
    }

    /**
     * Copies the cipher output to the clipboard and confirms with a toast. An empty output does
     * nothing.
     */
    public void copyToClipboard(View view){

        EditText copyOutBox = (EditText) findViewById(R.id.out);
        ClipboardManager myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        if(copyOutBox.getText().toString().length() > 0) {
            ClipData myClip = ClipData.newPlainText(getString(R.string.CryptoHelperOutput), copyOutBox.getText().toString());
            myClipboard.setPrimaryClip(myClip);

            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.clipboard_copy_success), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Same as copyToClipboard, but for the generated key field and with a different clip label.
     */
    public void copykey(View view){
        EditText copyOutBox = (EditText) findViewById(R.id.keyout);
        ClipboardManager myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        if(copyOutBox.getText().toString().length() > 0) {
            ClipData myClip = ClipData.newPlainText(getString(R.string.clipboard_generatedKey), copyOutBox.getText().toString());
            myClipboard.setPrimaryClip(myClip);

            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.clipboard_copy_success), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Reverses encrypt: undoes hex encoding if enabled, then subtracts key indices from alphabet
     * indices. It needs the same key and option settings that were used to encrypt.
     */
    public void decrypt(View view){
        EditText textToDecypher = (EditText) findViewById(R.id.input);
        EditText key = (EditText) findViewById(R.id.key);
        EditText outTextBox = (EditText) findViewById(R.id.out);

        String inputBuffer = textToDecypher.getText().toString();
        // The same trailing newline and mixWithHash step as in encrypt reproduce the identical key
        // stream. Because of the newline, keylength is at least 1 here.
        String keyBuffer = key.getText().toString() + "\n";

        String alphabet = getString(R.string.charset);

        int keylength = keyBuffer.length();
        int length = inputBuffer.length();
        int alphalength = alphabet.length();

        if((length>0) && ((keylength)>0)){

            keyBuffer = mixWithHash(keyBuffer);

            keylength = keyBuffer.length();

            if(hexEnabled == true){
                char tmpChar;

                // An odd-length hex string loses its last character so that every iteration reads
                // a full pair.
                if(length%2!=0)
                    length -=1;
                String decoded = "";
                for(int i =0; i < length; i++){
                    String hexPair;
                    // Non-hex digits are read as '0'
                    tmpChar = inputBuffer.charAt(i);
                    if(  ((tmpChar >= 0x30 && tmpChar <= 0x39)
                            ||(tmpChar >= 0x41 && tmpChar <= 0x46))
                            ||(tmpChar >= 0x61 && tmpChar <= 0x66)){
                        hexPair = "" + tmpChar;
                    }else{
                        hexPair = "0";
                    }
                    // The pre-increment consumes the second digit of the pair, so the loop
                    // advances two characters per iteration. Each pair yields one character, for
                    // example "41" gives 'A'.
                    tmpChar = inputBuffer.charAt(++i);
                    if(  ((tmpChar >= 0x30 && tmpChar <= 0x39)
                            ||(tmpChar >= 0x41 && tmpChar <= 0x46))
                            ||(tmpChar >= 0x61 && tmpChar <= 0x66)){
                        hexPair += tmpChar;
                    }else{
                        hexPair += "0";
                    }
                    decoded += (char)(Integer.parseInt(hexPair,16));
                }


                length=decoded.length();
                inputBuffer = decoded;


            }

            String outbuff ="";
            int counter =0;

            for(int i=0;i<length;i++){
                // Characters not in the alphabet get index -1; they are copied through unchanged
                // but still consume a key position.
                int input = alphabet.indexOf(inputBuffer.charAt(i));

                int keyValue;

                // Key characters outside the alphabet count as a shift of 0.
                keyValue = alphabet.indexOf(keyBuffer.charAt((counter++)%keylength));

                if(keyValue<0)
                    keyValue=0;

                if(input>=0){
                    int output = input - keyValue;
                    // A negative result means encryption wrapped past the alphabet end. With
                    // injection on, that is where encrypt added a random filler, so i++ skips it
                    // without advancing the key counter.
                    if(output<0){
                        output += alphalength;
                        if(injectorEnabled){i++;}
                    }
                    outbuff+=alphabet.charAt(output);
                }else{outbuff+=inputBuffer.charAt(i);}

            }
            outTextBox.setText(outbuff);


        }else{
            Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.CheckInput), Toast.LENGTH_SHORT );
            toast.show();

        }
    }

    // For encryption
    public void encrypt(View view){

        EditText textToEncrypt = (EditText) findViewById(R.id.input);
        EditText key = (EditText) findViewById(R.id.key);
        EditText outTextBox = (EditText) findViewById(R.id.out);

        String inputBuffer = textToEncrypt.getText().toString();

        String keyTmp = key.getText().toString();

        String keyBuffer = keyTmp + "\n";

        String alphabet = getString(R.string.charset);

        // For example, with a 95-character alphabet, input index 90 and key index 10 give 100,
        // which wraps to 5 and marks the character as wrapped.
        int alphalength = alphabet.length();
        int length = inputBuffer.length();

        // The appended newline means even an empty key field yields a non-empty key buffer. That
        // is why an empty key gets only a warning rather than a rejection.
        keyBuffer = mixWithHash(keyBuffer);

        int keylength = keyBuffer.length();

        boolean invalChars = hasUnsupportedChars(inputBuffer, alphabet);

        if(invalChars==false){
            if((length>0) && (keylength>0)){

                if(keyTmp.isEmpty()){
                    // Warn about an empty key
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.UseCustomKey), Toast.LENGTH_SHORT );
                    toast.show();
                }

                String outbuff = "";
                String outHex ="";
                int keyValue;
                int counter =0;
                length = inputBuffer.length();
                // Filler characters come from a time-seeded Random. They carry no information, and
                // decrypt discards them.
                Random random = new Random();
                random.setSeed(System.currentTimeMillis());

                for(int i = 0; i<length;i++){

                    int input = alphabet.indexOf(inputBuffer.charAt(i));

                    // The key counter advances once per input character, including characters
                    // copied through, but not for injected filler. This keeps the key positions
                    // aligned with decrypt.
                    keyValue = alphabet.indexOf(((keyBuffer.charAt((counter++) % keylength))));

                    if(keyValue<0)
                        keyValue=0;


                    if(input>=0){
                        int output;
                        boolean modded;
                        output = input + keyValue;
                        if (output>=alphalength) modded = true;
                        else modded = false;

                        outbuff += alphabet.charAt(output % alphalength);

                        // Filler is inserted only after characters whose shift wrapped around,
                        // which is the signal decrypt uses to skip it.
                        if(modded && injectorEnabled) outbuff += alphabet.charAt(random.nextInt(alphalength));
                    }
                    else outbuff += inputBuffer.charAt(i);

                }

                if(hexEnabled){
                    int outbuffLength=outbuff.length();
                    char tmpChar;
                    for(int i =0; i<outbuffLength;i++){
                        tmpChar = outbuff.charAt(i);
                        // Codes below 0x10 get a leading zero so that each character becomes two
                        // hex digits, which is the pair width decrypt expects.
                        if(tmpChar<0x10) outHex=outHex+"0";
                        outHex+=Integer.toHexString(tmpChar);
                    }
                }else outHex=outbuff;

                outTextBox.setText(outHex);


            }else{

                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.CheckInput), Toast.LENGTH_SHORT );
                toast.show();
            }
        }






    }

    // Generates a random printable key using a CSPRNG
    public void generate(View view) {
        EditText outkey = (EditText) findViewById(R.id.keyout);
        EditText keysize = (EditText) findViewById(R.id.keylength);
        String keylenstr = keysize.getText().toString();

        long keylength;

        // Non-digit characters are removed and the cleaned text is written back to the field. An
        // empty or all-non-digit entry falls back to 150.
        if (!keylenstr.isEmpty()) {

            int i;
            int stringlength = keylenstr.length();
            char whatchar;

            // Strip everything that is not a digit
            for (i = 0; i < (stringlength); i++) {
                whatchar = keylenstr.charAt(i);
                if (whatchar != 0x30 && whatchar != 0x31 && whatchar != 0x32 && whatchar != 0x33
                        && whatchar != 0x34 && whatchar != 0x35
                        && whatchar != 0x36 && whatchar != 0x37
                        && whatchar != 0x38 && whatchar != 0x39) {
                    keylenstr = keylenstr.substring(0, i) + keylenstr.substring(i + 1);
                    // Removing a character shortens the string, so the bound is refreshed. Without
                    // the i-- step, the character shifted into slot i would be skipped.
                    stringlength = keylenstr.length();
                    // Recheck the character that moved into this position
                    i--;
                }
            }

            if (!keylenstr.isEmpty())
                keysize.setText(keylenstr);
            else {
                keylenstr = "150";
                keysize.setText("150");
            }

        } else {
            keylenstr = "150";
            keysize.setText("150");
        }

        try {
            // A digit string too large for a long throws here and also falls back to 150.
            keylength = Long.parseLong(keylenstr);
        } catch (NumberFormatException e) {
            keylength = 150;
            keysize.setText("150");
        }


        char keyChar;
        long i =0;
        String generatedKey = "";

        SecureRandom secureRandom = new SecureRandom();

        while(i<keylength){
            // nextInt(0x5f) returns 0..94, and adding 0x20 maps it onto printable ASCII from space
            // (0x20) to '~' (0x7e).
            keyChar = (char) (secureRandom.nextInt(0x7f-0x20)+0x20);
            generatedKey+=keyChar;
            i++;
        }

        outkey.setText(generatedKey);

    }

    /**
     * Only inflates the layout; all option fields start from their declared defaults.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    // Functions for clipboard
    public void paste(View view){
        EditText pasteIN = (EditText) findViewById(R.id.input);
        ClipboardManager myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        boolean pasted = false;
        try {
            // The first clip item's text is pasted only when it is non-null. In every other case,
            // including an exception, the finally block shows the error toast.
            if (myClipboard.hasPrimaryClip() && myClipboard.getPrimaryClip().getItemAt(0).getText() != null) {
                pasteIN.setText(myClipboard.getPrimaryClip().getItemAt(0).getText().toString());
                pasted = true;

            }
        } finally {
            if(pasted == false) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.clipboard_paste_error), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Same as paste, but fills the analysis input field.
     */
    public void pastefor2(View view){
        EditText pasteIN = (EditText) findViewById(R.id.IN);
        ClipboardManager myClipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        boolean pasted = false;
        try {
            if (myClipboard.hasPrimaryClip() && myClipboard.getPrimaryClip().getItemAt(0).getText() != null) {
                pasteIN.setText(myClipboard.getPrimaryClip().getItemAt(0).getText().toString());
                pasted = true;

            }

        } finally {
            if(pasted == false) {
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.clipboard_paste_error), Toast.LENGTH_LONG);
                toast.show();
            }

        }
    }

    // Stores the checkbox state in the matching option flag
    public void pollCheckboxes(View view){
        // Every option shares this handler, which branches on the checkbox id. Flags take effect
        // on the next encrypt or decrypt; an unknown id changes nothing.
        boolean enabled = ((CheckBox) view).isChecked();

        switch(view.getId()){
            case R.id.injector:
                this.injectorEnabled = enabled;
                break;
            case R.id.hex:
                this.hexEnabled = enabled;
                break;
            case R.id.seckey:
                this.secKeyEnabled = enabled;
                break;
            case R.id.AESlayer:
                this.aesLayerEnabled = enabled;
                break;
        }

    }

    // Clears the analysis input and output
    public void reset(View view){
        EditText INbuff = (EditText) findViewById(R.id.IN);
        TextView OUTbuff = (TextView) findViewById(R.id.OUT);

        INbuff.setText("");
        OUTbuff.setText("");
    }

    // Shares the output text through a chooser
    public void sendResult(View view){
        EditText OutBox = (EditText) findViewById(R.id.out);
        Intent sendIntent = new Intent();
        // Sends the output as plain text through the system chooser. An empty output does nothing.
        if(OutBox.getText().toString().length() > 0) {
            sendIntent.setAction(Intent.ACTION_SEND);

            sendIntent.setType("text/plain");

            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ConfidentialMessage));
            sendIntent.putExtra(Intent.EXTRA_TEXT, OutBox.getText().toString());

            startActivity(Intent.createChooser(sendIntent, getString(R.string.SendUsing)));
        }
    }



    /**
     * Maps the tapped button's id to a panel number, then redraws. An unrecognized id keeps the
     * current panel.
     */
    public void viewmanage(View view){
        switch(view.getId()){
            case R.id.textcrypt:
                visibleView = 0;
                break;
            case R.id.analysis:
                visibleView = 1;
                break;
            case R.id.keygen:
                visibleView = 2;
                break;
        }

        updateViewVisibility();


    }

}
