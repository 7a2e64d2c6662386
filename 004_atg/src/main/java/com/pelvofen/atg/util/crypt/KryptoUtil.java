/*
 * Encrypts or decrypts a single string with a symmetric JCE cipher and passes ciphertext around as
 * Base64 text. main builds an instance and calls runMain, which lets args4j fill the annotated
 * fields, gets the text from the positional argument, the console or Swing dialogs, and then
 * dispatches to encrypt or decrypt. Both of these load a Java-serialized Key from the key file,
 * and they generate and save a new key when that file does not exist. The fields transform,
 * inputType and selectedAction are set while arguments are parsed and read later, so parseArgs has
 * to run before getInput.
 */
package com.pelvofen.atg.util.crypt;

import com.pelvofen.atg.util.ConfigException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.kohsuke.args4j.Argument;
import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple command-line tool to perform encryption/decryption for strings, using triple-DES by default.
 *
 * The key is read from a key file, which is created with a newly generated key if it does not exist.
 */

public class KryptoUtil {

	private final static Logger logger = LoggerFactory.getLogger(KryptoUtil.class);

    /**
     * Used by getKeyFile when no -keyfile option was given; the name resolves against the working
     * directory.
     */
    private String defaultKeyFileName = "goldengate.key";
    /**
     * The same charset name is used to turn text into bytes and bytes back into text, so a
     * decrypted result matches the text that was encrypted.
     */
    private static final String ENCODING = Charset.forName("UTF-8").name();

    //
    // command line arguments
    //

    @Option(name = "-keyfile", usage = "filename for storing key", metaVar = "<filename>")
    private String keyFilename = null;
    /**
     * Resolved from keyFilename on the first getKeyFile call; setting keyFilename after that point
     * has no effect.
     */
    private File keyFile = null;

    // transformations
    protected enum Transform {
        /**
         * Each constant holds a JCE transformation string. TripleDES gives only the algorithm
         * name, so the provider's default mode and padding apply to it.
         */
        TripleDES("DESEDE"), DES("DES/ECB/PKCS5Padding");

    	private final String transform;
        private final String algorithm;

        Transform(String transformName) {
        	this.transform = transformName;
            // the algorithm is the part of the transformation before the first '/'
            int last = transform.indexOf("/");
            // For "DES/ECB/PKCS5Padding" the slash is at index 3, so the algorithm is "DES".
            // "DESEDE" has no slash, so indexOf returns -1, last becomes the length 6, and the
            // whole string is the algorithm.
            last = last > 0 ? last : transform.length() ;
            this.algorithm = transform.substring(0, last);
        }

        public String getTransform() {
            return transform;
        }

        /**
         * Returns the constant name, such as "TripleDES", and not the transformation string.
         */
        public String getName() {
            return this.toString();
        }

        public String getAlgorithm() {
            return algorithm;
        }
    }
    /**
     * Replaced by setTransform when -transform is given; it also chooses the algorithm for any
     * newly generated key.
     */
    private Transform transform = Transform.TripleDES;

    @Option(name = "-gui", usage = "use GUI for input/output")
    private boolean useGui = false;
    @Option(name = "-console", usage = "use console for input/output")
    private boolean useConsole = false;
    /**
     * STRING means the text comes from the positional argument; parseArgs changes this only to GUI
     * or CONSOLE.
     */
    private UserInterface inputType = UserInterface.STRING;

    @Option(name = "-encrypt", usage = "perform encryption on the given text (the default).")
    private boolean doEncrypt = false;
    @Option(name = "-decrypt", usage = "perform decryption with the given text")
    private boolean doDecypt = false;
    /**
     * Stays null until parseArgs or an interactive prompt chooses an action; runMain returns null
     * while it is still null.
     */
    private CryptOption selectedAction = null;

    @Argument(usage = "the string to encrypt/decrypt")
    private String input;
	/**
	 * The Base64 encode and decode branches run only while this is false.
	 */
	private boolean useSunEncoder = false;

    public KryptoUtil() throws Exception{
    }

    public void setKeyFilename(String f){
        this.keyFilename = f;
    }

    /**
     * Creates the File lazily on first use; synchronized so concurrent callers share one instance.
     */
    public synchronized File getKeyFile(){
        if(this.keyFile == null){
            this.keyFile = new File((this.keyFilename != null) ? this.keyFilename : this.defaultKeyFileName);
        }

        return this.keyFile;
    }

    @Option(name = "-transform", usage = "encryption transformation to use, default is TripleDES", metaVar = "[transform]")
    public void setTransform(String transformName) {
        logger.debug("setting transformation: " + transformName);
        this.transform = Transform.valueOf(transformName);
    }

    protected Transform getTransform() {
        return this.transform;
    }

    protected enum CryptOption {
        /**
         * The label is returned by toString, so it appears in the prompts and in the GUI choice
         * list.
         */
        ENCRYPT("Encrypt", Cipher.ENCRYPT_MODE), DECRYPT("Decrypt", Cipher.DECRYPT_MODE);

        private String name;
        private int cipherMode;

        CryptOption(String label, int mode) {
            this.name = label;
            this.cipherMode = mode;
        }

        @Override
        public String toString() {
            return this.name;
        }

        private int getCipherMode(){
            return cipherMode;
        }
    }

    protected enum UserInterface {
        GUI, CONSOLE, FILE, STRING
    }

    /**
     * -gui takes precedence over -console, and -encrypt takes precedence over -decrypt. In console
     * mode with neither action flag, selectedAction stays null so that setOptionFromConsole can
     * ask for it later.
     */
    private void parseArgs(String[] args) {
        // if arguments not specified, use defaults
        CmdLineParser parser = new CmdLineParser(this);
        try {
            parser.parseArgument(args);
        } catch (CmdLineException e) {
        	// For a message such as '"-foo" is not a valid option', start points just past the
        	// first quote and end at the last quote, giving -foo. With no quotes, start is 0 and
        	// end is -1, so the whole message is printed.
        	int start = e.getMessage().indexOf('"') + 1;
        	int end = e.getMessage().lastIndexOf('"');
            String wrongArgument = end >= start ? e.getMessage().substring(start, end) : e.getMessage();
            System.err.println("Unknown argument: " + wrongArgument);

            parser.printUsage(System.err);
            System.err.println();
            // The usage text has been printed; the wrapped exception stops the run before any
            // input is read.
            throw new ConfigException(e);
        }

        if (useGui) {
            inputType = UserInterface.GUI;
        } else if(useConsole){
            inputType = UserInterface.CONSOLE;
        }

        System.out.println("default argument: " + input);

        if(this.doEncrypt){
            selectedAction = CryptOption.ENCRYPT;
        } else if(this.doDecypt){
            selectedAction = CryptOption.DECRYPT;
        } else if (inputType != UserInterface.CONSOLE) {
            // default to encryption
            selectedAction = CryptOption.ENCRYPT;
            System.out.println("no option given for encryption/decryption; using default encryption.");
        }
    }

    protected void setOptionFromGUI(){
        // Cancelling the dialog returns null, so the choice dialog reappears until ENCRYPT or
        // DECRYPT is chosen.
        do {
            selectedAction = (CryptOption) JOptionPane.showInputDialog(null, "Select:",
                    "3DES", JOptionPane.QUESTION_MESSAGE, null, CryptOption.values(), CryptOption.ENCRYPT);
        } while (selectedAction == null);
    }

    /**
     * Reads exactly one line: the loop ends after the first pass because the text is either
     * non-null or keepAsking has been cleared. An empty line or "q" yields null, which makes
     * runMain return null.
     */
    protected String getTextFromConsole(String prompt) throws IOException {
        Scanner in = new Scanner(System.in);
        String inputStr = null;
        boolean keepAsking = true;

        while(keepAsking && inputStr == null) {
            System.out.println("Type 'q' or press return to quit. ");
            System.out.print(prompt);
            inputStr = in.nextLine();
            if ("".equals(inputStr) || "q".equals(inputStr)) {
                keepAsking = false;
                inputStr = null;
            }
            System.out.println("\n\n" + " Text: " + inputStr + "\n");
        }

        return inputStr;
    }

    /**
     * Matches on the prefix, so "e" or "encrypt" selects encryption. Any other non-blank text
     * prints the still-null option and asks again. End of stream, blank input or "q" leaves
     * selectedAction null.
     */
    protected void setOptionFromConsole() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

        while(selectedAction == null) {
            System.out.println("Type 'q' or press return to quit. ");
            System.out.print("Enter 'e' to encrypt, 'd' to decrypt: ");
            String inputStr = in.readLine();
            System.out.println("   => " + "text entered: '" + inputStr + "'\n");
            if (inputStr == null || "".equals(inputStr.trim()) || "q".equals(inputStr.trim())) {
                break;
            } else if( inputStr.startsWith("e")) {
                selectedAction = CryptOption.ENCRYPT;
            }else if( inputStr.startsWith("d")){
                selectedAction = CryptOption.DECRYPT;
            }

            System.out.println( "\n\n" + " Option selected: " + selectedAction + "\n");
        }
    }

    protected static void showProviders() {
        Provider[] providers = Security.getProviders();
        System.out.println("Security providers: ");
        for (Provider p : providers) {
            System.out.println("    provider: " + p);
        }
    }

    /**
     * <p> Method to add a JCE Provider, printing the provider list before and after.
     * @param provider the Provider to install
     * @throws Exception if there is a problem with the full disposition or usage of the provider
     */
    public static void updateProvider(Provider provider) throws Exception
    {
        System.out.println("======Original provider list: ");
        showProviders();

        logger.info("adding provider: " + provider);
        Security.addProvider(provider);

        System.out.println("======Updated provider list: ");
        showProviders();
    }

    /**
     * Runs on every encrypt or decrypt call. The first run creates the file, and later runs read
     * the same key back. Only FileNotFoundException triggers generation; a corrupt or unreadable
     * file makes this method throw.
     */
    private Key loadKey() throws Exception {
        System.out.println("Loading key...");

        // read key file if it exists, or create a new one
        Key key;
        try {
            try (FileInputStream fin = new FileInputStream(this.getKeyFile());
                 ObjectInputStream in = new ObjectInputStream(fin)) {
                key = (Key) in.readObject();
                System.out.println("read key from existing file (" + this.getKeyFile().getAbsolutePath() + "), key=" + key);
            }
        } catch (FileNotFoundException fnfe) {
            // generate a key
            KeyGenerator generator =
                    KeyGenerator.getInstance(transform.getAlgorithm());
            // init with only a SecureRandom leaves the key size at the algorithm's default.
            generator.init(new SecureRandom());

            key = generator.generateKey();
            System.out.println(" => generated key: " + key);
            System.out.println("         encoded : (length=)" + new String(key.getEncoded()).length());

            // Persisting the key lets later runs decrypt what this run encrypts; a key that was
            // only generated here would be lost when the process exits.
            ObjectOutputStream out =
                new ObjectOutputStream(new FileOutputStream(this.getKeyFile()));
            out.writeObject(key);
            out.close();

            System.out.println("created key file (" + this.getKeyFile().getAbsolutePath() + "), key=" + key);
        }

        return key;
    }

    /**
     * In GUI mode, cancelling the text dialog returns null. In console mode, no chosen action
     * means no text is read. Both cases make runMain return null.
     */
    private String getInput() throws Exception{
        String text = null;
        switch(inputType){
        case CONSOLE:
            setOptionFromConsole();
            text = selectedAction == null ? null : getTextFromConsole("Enter value to " + selectedAction + ": ");
            break;
        case GUI:
            setOptionFromGUI();
            text = JOptionPane.showInputDialog("Enter value to  " + selectedAction + ": ");
            break;
        default:
            text = this.input;
        }

        return text;
    }

    /**
     * Returns null when there is no text or no action was chosen; otherwise it returns the Base64
     * ciphertext or the decrypted clear text.
     */
    public String runMain(String[] args) throws Exception {
        parseArgs(args);
        String res = null;
        String text = getInput();

        if( text == null){
            return res;
        }
        if( this.selectedAction == CryptOption.ENCRYPT){
            res = encrypt(text);
        }else if( this.selectedAction == CryptOption.DECRYPT){
            res = decrypt(text);
        }

        return res;
    }

    /**
     * Reverses encrypt: Base64-decodes the text, runs the cipher in decrypt mode with the key from
     * the key file, and reads the bytes as UTF-8. A wrong key or altered input makes doFinal
     * throw.
     */
    public String decrypt(String text) throws Exception{
        System.out.println("==== do decrypt, str=" + text);

        Cipher cipher = Cipher.getInstance(transform.getTransform());
        Key key = loadKey();
        cipher.init(Cipher.DECRYPT_MODE, key);

        // base64 encoded
        byte[] raw = null;
        if( !useSunEncoder) {
            Base64 decoder = new Base64();
            raw = decoder.decode(text.getBytes(KryptoUtil.ENCODING));
        }

        byte[] stringBytes = cipher.doFinal(raw);
        String result = new String(stringBytes, KryptoUtil.ENCODING);

        System.out.println("base64 text=" + text);
        System.out.println("raw=" + raw.length + " bytes)");
        System.out.println("result=" + result);

        // The dialog appears only in GUI mode; the console line below is printed in every mode.
        if(inputType == UserInterface.GUI) {
            JOptionPane.showMessageDialog(null, "Encrypted text: " + text + "\n" +
                    "Key length (3DES) [byte]: " + key.getEncoded().length + "\n" +
                    "Key (3DES) [RAW]: " + key.getEncoded() + "\n" +
                    "Clear text: " + result);
        }

        System.out.println("Clear text: " + result);

        return result;
    }

    /**
     * Turns the text into UTF-8 bytes, encrypts them in one doFinal call, and Base64-encodes the
     * result. For example, with the DES transform a 5-byte text pads to one 8-byte block, which
     * encodes to 12 Base64 characters.
     */
    public String encrypt(String text) throws Exception{
        System.out.println("==== do encrypt, str=" + text);

        String base64_result = null;

        // get/create a symmetric key
        Key key = loadKey();

        // create the cipher and initialize to encrypt
        Cipher cipher = Cipher.getInstance(transform.getTransform());
        cipher.init(Cipher.ENCRYPT_MODE, key);

        // do the actual operation
        byte[] stringBytes = text.getBytes(KryptoUtil.ENCODING);
        byte[] raw = cipher.doFinal(stringBytes);

        // encode as base64
        if( !useSunEncoder) {
            Base64 encoder = new Base64();
            byte[] base64_bytes = encoder.encode(raw);
            base64_result = new String(base64_bytes);
        }

        return base64_result;
    }

    /**
     * Prints whatever runMain returns, including null when nothing was processed.
     */
    public static void main(String[] args) throws Exception{
        KryptoUtil k = new KryptoUtil();
        String s = k.runMain(args);
        System.out.println("result: " + s);
    }
}
