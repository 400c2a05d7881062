package de.cm.osm2po.misc;

import de.cm.osm2po.reflection.JsonBuilder;
import de.cm.osm2po.reflection.JsonDeserializer;
import de.cm.osm2po.reflection.JsonParser;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.ProtectionDomain;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;
import java.util.Random;

public class Utils {


    // ---- HEX BYTES

    public static String bytesToHex(byte[] byteArray) {
        int len = byteArray.length;
        char hex[] = new char[len * 2];
        for (int idx = 0; idx < len; ++idx) {
            // The unsigned shift plus mask takes the high nibble of a possibly negative byte.
            hex[idx * 2] = hexChars[(byteArray[idx] >>> 4) & 0xf ];
            hex[idx * 2 + 1] = hexChars[byteArray[idx] & 0xf ];
        }
        return new String(hex);
    }
    
    public static byte[] hexToBytes(String s) {
        char[] chars = s.toCharArray();
        byte[] bytes = new byte[chars.length / 2];
        for (int i = 0; i < bytes.length; i++) {
            int v1 = chars[i * 2  ];
            int v0 = chars[i * 2 + 1];
            // Subtracting 7 moves 'A'..'F' (65..70) onto 58..63, whose low nibble is 10..15.
            // Lowercase input also works, because only the low four bits are kept. Only an even
            // count of characters is converted; a trailing odd character is ignored.
            if (v1 > '9') v1 -= 7;
            if (v0 > '9') v0 -= 7;
            bytes[i] = (byte)(((v1 & 0xf) << 4) | (v0 & 0xf));
        }   
        return bytes;
    }

    // ---- JAVA VERSION
    
    public static final double getJavaSpecVersion() {
        double javaSpec = 1.0; 
        try { 
            // Older versions report values like "1.8" and newer ones "17", and both parse as
            // doubles. An unreadable value leaves 1.0.
            javaSpec = Double.parseDouble(System.getProperty("java.specification.version"));  
        } catch (Exception e) {}
        return javaSpec;
    }
    
    /**
     * @return String like this <code>Java 1.7.0_25 (Oracle Corporation)</code>.
     */
    public static final String getJavaInfo() {
        String jvendor  = System.getProperty("java.vendor");
        String jversion = System.getProperty("java.version");
        return "Java "+jversion+" ("+jvendor+")";
    }

    
    // ---- FORMATTER STUFF

    private Utils() {}

    public static final NumberFormat DECIMAL_FORMAT_0_DIGITS = new DecimalFormat("#,##0");
    public static final NumberFormat DECIMAL_FORMAT_2_DIGITS = new DecimalFormat("#,##0.00");
    public static final NumberFormat DECIMAL_FORMAT_4_DIGITS = new DecimalFormat("#,##0.0000");
    /**
     * SimpleDateFormat is not thread-safe, so TS and DF(Date) share this instance without any
     * synchronization.
     */
    public static final DateFormat DATE_TIME_FORMAT_TS = new SimpleDateFormat("yyMMdd-HH:mm.ssSSS");

    
    public static final String DF(long l) {
        return DECIMAL_FORMAT_0_DIGITS.format(l);
    }

    public static final String DF4(double d) {
        return DECIMAL_FORMAT_4_DIGITS.format(d);
    }

    public static final String DF2(double d) {
        return DECIMAL_FORMAT_2_DIGITS.format(d);
    }

    public static final String DF(Date d) {
        return DATE_TIME_FORMAT_TS.format(d);
    }

    public static final String TS() {
        return DATE_TIME_FORMAT_TS.format(new Date());
    }

    public final static double roundE7(double dval) {
        // Rounds half up to seven decimal places through a long, so the input times 1E7 must stay
        // within the long range.
        return ((long)StrictMath.floor((dval*1E7d)+0.5d)) / 1E7d;
    }

    public final static double roundE5(double dval) {
        return ((long)StrictMath.floor((dval*1E5d)+0.5d)) / 1E5d;
    }

    
    public static final String toOctetString(long val) {
        String s = "";
        NumberFormat nf = new DecimalFormat("000");
        do {
            // Emits bytes from least to most significant, each zero-padded to three digits, and
            // prepends them. Example: 0x0A0B gives "010.011". The do-while makes zero produce
            // "000", and the unsigned shift ends the loop for negative values too.
            long octet = val & 0xff;
            String o = nf.format(octet);
            s = 0 == s.length() ? o : o+'.'+s;
            val >>>= 8;
        } while (val != 0);
        return s;
    }

    public static long hilo(int hi, int lo) {
        // The low int is masked so its sign extension does not overwrite the high 32 bits.
        // Example: hilo(1, -1) gives 0x1FFFFFFFF.
        return (((long) hi) << 32) | (lo & 0x00000000ffffffffl);
    }
    
    public static int loOf(long hilo) {
        return (int) (hilo & 0x00000000ffffffffl);
    }
    
    public static int hiOf(long hilo) {
        // An arithmetic shift keeps the sign of the high half, so hiOf(hilo(h, l)) == h for a
        // negative h too.
        return (int) (hilo >> 32);
    }


    // ---- MEM AND PERFORMANCE UTILS

    /**
     * @return Formatted String contains the available amount of
     * memory for the VM in MB.
     */
    public static String MB() {
        long ram = getMemoryAvailable();
        ram >>>= 20;
        return DF(ram)+"M";
    }

    public static long getMemoryAvailable() {
        long free  = Runtime.getRuntime().freeMemory();
        long total = Runtime.getRuntime().totalMemory();
        long max   = Runtime.getRuntime().maxMemory();
        // Memory the heap may still grow into (max - total) plus what is free in the heap that is
        // already allocated.
        return (max - total) + free;
    }

    
    // STRING UTILS
    
    public static String substringRight(String s, int numberOfCharactors) {
        if (null == s) return "";
        if (s.length() < 2) return s;
        // Assumes the string has at least numberOfCharactors characters once it is two or longer.
        // msToDhms only passes "0"-prefixed numbers with a count of 2, so it is never shorter.
        return s.substring(s.length()-numberOfCharactors, s.length());
    }
    

    public static String msToDhms(long ms) {
        long seconds, minutes, hours, days;
        seconds = ms / 1000;
        minutes = seconds / 60;
        seconds -= (minutes * 60);
        hours = minutes / 60;
        minutes -= (hours * 60);
        days = hours / 24;
        hours -= (days * 24);
        // Each part is zero-padded to two digits. Days above 99 keep only their last two digits.
        // Example: 90061000 ms gives "01:01:01:01".
        return substringRight("0"+days, 2)+":"+substringRight("0"+hours, 2)+":"+substringRight("0"+minutes, 2)+":"+substringRight("0"+seconds, 2);
    }
    

    public static void copyFile(File from, File to) {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[1024*4];
            int len;
            while ((len = in.read(buf)) > 0) { out.write(buf, 0, len); }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    private static Random random = new Random();
    /**
     * Lookup table from an ASCII code to its base-36 digit: '0'..'9' map to 0..9, 'A'..'Z' to
     * 10..35, and every other code stays -1, meaning invalid.
     */
    private static byte[] LOCODE_ENC = new byte[256];
    static {
        Arrays.fill(LOCODE_ENC, (byte)-1);
        for (byte i=0; i<10; ++i) {
            LOCODE_ENC['0'+i] = i;
        }
        for (byte i=0; i<26; ++i) {
            LOCODE_ENC['A'+i] = (byte)(i+10);
        }
    }

    
    private final static char[] hexChars = "0123456789ABCDEF".toCharArray();   


    public static synchronized File createTmpFile(File dir) {
        // Masks off the sign bit so the file name is never negative.
        File f = new File(dir, String.valueOf(random.nextLong() & Long.MAX_VALUE)+".tmp");
        // The file is only marked for deletion when the VM exits; it is not created here.
        f.deleteOnExit();
        return f;
    }
    
    
    /**
     * Utility method, returns the directory the given class resides in,
     * because most times it is in the same directory in under paths and
     * so on.
     * @return Dir from where osm2po (actually Utils) is running.
     */
    public static File getJarDir() {
        File dir = null;
        try {
            ProtectionDomain pd = Utils.class.getProtectionDomain();
            if (pd != null) {
                // The code source location points either to the jar file or to the classes
                // directory, so its parent is the directory around it.
                URL url = pd.getCodeSource().getLocation();
                dir = new File(url.toURI().getPath()).getParentFile();
            }
        } catch (Exception e) {}
        return dir;
    }
    
    
    /**
     * Utility method to get the file link to the jar, resolved from Util.class, if this code runs from run jar. Helps to get results to correct directories if jar runs from disk :)
     * @return The file link to running jar file... maybe.
     */
    public static File getJarFile() {
        try {
            ProtectionDomain pd = Utils.class.getProtectionDomain();
            if (pd == null) return null;
            URL url = pd.getCodeSource().getLocation();
            File file = new File(url.toURI().getPath());
            // Only a real ".jar" file counts; running from a classes directory gives null.
            if (!file.isFile() || !file.getName().endsWith(".jar")) return null;
            return file;
        } catch (Exception e) {}
        return null;
    }
    
    
    /**
     * Utility method to find a file or a directory. This function helps to deside
     * where to search for resources like config files. It also helps to check whether
     * a given output dir exists.
     * @param name A relative or absolute path.
     * @param findFile If true only valid file links are returnd.
     * @return A resolved file link or <b>null</b> if the file/directory could not be found.
     */
    public static File findFileOrDir(String name, boolean findFile) {
        File file = new File(name);
        // First tries the name as given, against the working directory, and then relative to the
        // jar directory.
        if (!file.exists()) {
            // a relative path has been given
            file = new File(getJarDir(), name);
            if (!file.exists()) return null; // giving up
        }
        // file exists, found something
        if (file.isDirectory() && findFile) return null;
        return file;
    }

    
    
    public static byte[] loadFileIntoByteArray(File dataFile) throws Exception {
        long fileSize = dataFile.length();
        // A Java array can hold at most about Integer.MAX_VALUE bytes, so larger files are refused
        // before the allocation.
        if (fileSize > 0x7ffffffe) throw new Exception("File too large!");
        byte[] memory = new byte[(int) fileSize];
        FileInputStream fis = new FileInputStream(dataFile);
        byte[] buf = new byte[4096];
        int pos = 0;
        // Assumes the file does not grow while it is read; more bytes than dataFile.length() would
        // overflow the array.
        try {
            for (int len = fis.read(buf); len > -1; len = fis.read(buf)) {
                System.arraycopy(buf, 0, memory, pos, len);
                pos += len;
            }
        } finally {
            fis.close();
        }
        return memory;
    }

    
    /**
     * Load content of an InputStream into a byte array. InputStream is left
     * unclosed include last position. 
     * @param is Stream to read into memory.
     * @return Content of is as byte array.
     */
    public static byte[] loadStreamIntoByteArray(InputStream is) throws Exception {
        if (is != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
            byte[] buf = new byte[256];
            int nRead = is.read(buf);
            while ( nRead != -1) {
                baos.write(buf, 0, nRead);
                nRead = is.read(buf);
            }
            return baos.toByteArray();
        }
        return null;
    }

    
    public static void openBrowser(String url) {
        try {
            if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
            }
        } catch (Throwable t) {
            t.printStackTrace(System.err); //NOSONAR
        }
    }
    
    
    public static void beep(int count) {
        try {
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            for (int i=0; i < count; ++i) {
                toolkit.beep();
                Thread.sleep(500);
            }
        } catch (Throwable t) {
            t.printStackTrace(System.err); //NOSONAR
        }
    }

    
    /**
     * Reads an array of arguments like 'key=val' into a Properties-Object.
     * Last key values overwrite privous duplicates, entries not matching
     * key=val pattern will be ignored. 
     * @param args Argument array, maybe null.
     * @return A Properties-Instance, never null.
     */
    public static Properties readArgsIntoProps(String[] args) {
        Properties props = new Properties();
        if (args != null) {
            for (int i=0; i<args.length; ++i) {
                String s = args[i];
                int equalsSignPos = s.indexOf('=');
                // A position of zero would mean an empty key, so such arguments and those without
                // '=' are skipped.
                if (equalsSignPos > 0) { // key starts by 0, so key has at least 1 char
                    String key = s.substring(0, equalsSignPos);
                    String val = s.substring(equalsSignPos+1);
                    props.setProperty(key.trim(), val.trim());
                }
            }
        }
        return props;
    }

    public static long findNextPrime(long longNumber) {
        BigInteger bigTwo = BigInteger.valueOf(2l);
        // start at the next odd number and only test odd ones, 2 is the only even prime
        BigInteger bigi = BigInteger.valueOf((longNumber+1)|1);
        // A certainty of 128 leaves an error chance of at most 2^-128 that a composite is taken
        // for prime.
        while (!bigi.isProbablePrime(128)) {
            bigi = bigi.add(bigTwo);
        }
        return bigi.longValue();
    }


    /**
     * Crops a text in a specified maximum length by replacing the
     * midtier with three dots. E.g. <code>stringCropMid("black.cat", 6);</code> returns <code>"bl...t"</code>.
     * @param s The string to crop. Result depends on the length
     * of the string.
     * @param maxLen Maximum (unicode) charactors of the result.
     * @return A string with a maximum length of maxLen or null
     * if s is null.
     */
    public static String stringCropMid(String s, int maxLen) {
        if (null == s) return null;
        int len = s.length();
        if (len <= maxLen) return s;
        // Below four characters there is no room for any text beside the three dots.
        if (maxLen < 4) return "...";
        // Splits the remaining maxLen-3 characters between head and tail; for an even maxLen the
        // odd leftover goes to the head. Example: maxLen 6 gives half 1 plus 1, so "black.cat"
        // becomes "bl" + "..." + "t".
        int maxLenHalf = (maxLen-3)>>>1;
        int evenOne = 1-(maxLen&1);
        String s1 = s.substring(0, maxLenHalf+evenOne);
        String s2 = s.substring(len-maxLenHalf);
        return s1 + "..." + s2;
    }

    /**
     * Simple regexless way to escape text elements of xml documents.
     * @param text Text to escape for xml use.
     * @return The unicode xml escaped text.
     */
    public static String stringToXmlUTF8(String text) {
        StringBuilder sb = new  StringBuilder();
        for (int i=0; i<text.length(); ++i) {
            char c = text.charAt(i);
            switch(c) {
            case '"':
                sb.append("&quot;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
                break;
            }
        }
        // Encoding to UTF-8 and decoding again as UTF-8, so the characters come back unchanged
        // whatever the platform default charset is.
        return new String(sb.toString().getBytes(UTF8), UTF8);
    }

    public static final Charset UTF8 = Charset.forName("UTF-8");
    
    /**
     * Convert a LOCODE to an integer for faster processing. It's possible
     * because LOCODE contains only digits 0-9 and upper case characters
     * @param locode A LOCODE like 'DEOET', maybe lower case.
     * @return An int representation of the given code or -1 if code
     * does not have a length of 5 chars or contains illegal charactors.
     */
    public static int locodeToInt(String locode) {
        if (null == locode) return -1;
        if (locode.length() != 5) return -1;
        int iloc = 0;
        int pow36 = 1;
        // Builds a base-36 value with the last character as the least significant digit; five
        // digits give at most 36^5-1 = 60466175, so the result fits an int. Example: "00010" gives
        // 36.
        for (int i=4; i>=0; --i) {
            // A cast of a char above 127 to byte would wrap to a negative index, so such
            // characters are rejected before the table lookup.
            if (locode.charAt(i) > 127) return -1; // non-ASCII is never valid
            byte c = (byte)locode.charAt(i);
            // Clearing bit 0x20 turns 'a'..'z' into 'A'..'Z'; uppercase letters already have it
            // clear, so only letters reach this branch.
            if (c >= 'A') c &= ~' ';  // toUpperCase()
            byte enc = LOCODE_ENC[c];
            if (-1 == enc) return -1;
            iloc += enc * pow36;
            pow36 *= 36;
        }
        return iloc;
    }

    public static <I,O> O jsonRequest(String endpointUrl, String method, I payload, Class<O> outClass, String ... headers) throws Exception {
        URL url = new URL(endpointUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();                
        con.setRequestMethod(method.toUpperCase());
        con.setRequestProperty("Content-Type", "application/json");
        for (String header : headers) {
            // Headers are written as "name=value"; the limit of 2 keeps any '=' inside the value.
            String[] kv = header.split("=", 2);
            con.setRequestProperty(kv[0].trim(), kv[1].trim());
        }
        con.setDoOutput(true);
        if (payload != null) {
            String json = JsonBuilder.build(payload);
            OutputStream os = con.getOutputStream();
            os.write(json.getBytes(UTF8));
        }
        int httpCode = con.getResponseCode(); //NOSONAR
        // For error codes getInputStream usually throws an IOException before the status check
        // below runs.
        InputStream responseStream = con.getInputStream();
        if (httpCode != 200) {
            responseStream.close();
            throw new Exception("Request to '"+endpointUrl+"' failed with HTTP-"+httpCode);
        }
        byte[] download = Utils.loadStreamIntoByteArray(responseStream);
        responseStream.close();
        O outObject = null;
        // An empty body gives null for every outClass. Void always yields null, String gives the
        // raw JSON text, and Object gives a generic parse tree.
        if (download.length > 0) {
            String json = new String(download, UTF8);
            if (Void.class == outClass) {
                return null;
            } else
            if (String.class == outClass) {
                return (O) json;
            } else 
            if (Object.class == outClass) {
                outObject = (O) JsonParser.parse(json);
            } else {
                outObject = JsonDeserializer.deserialize(json, outClass);
            }
        }
        return outObject;
    }
    
    /**
     * Helper method to receive default values from annotation.
     * @param annotationClass Annotation class, e.g. Row.class.
     * @param element Name of the element to get the current value for, e.g. length.
     * @return Default values configurated in annotation, e.g. 120 or null if nothing has been found, i.e. because annotationClass is not an annotation.
     */
    public static <T> T getAnnotationDefault(Class<? extends Annotation> annotationClass, String element) {
        try {
            // A null parameter-type array is treated as no parameters, which fits annotation
            // elements.
            Method method = annotationClass.getMethod(element, (Class<?>[])null);
            @SuppressWarnings("unchecked")
            T defaultValue = (T) method.getDefaultValue();
            return defaultValue;
        } catch (Exception e) {
            // no value available
        }
        return null;
    }

}
