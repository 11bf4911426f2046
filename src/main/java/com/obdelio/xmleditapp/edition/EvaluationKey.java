/*
 * Holds the fields of a signed evaluation key and checks them while loading. Both stream loaders
 * read a properties file and pass it to load(Properties). That method requires every field to be
 * present and non-empty, parses the two dates and the hex signature, and builds the key. The key
 * is accepted only if Verify confirms the signature over the UTF-8 bytes of toString(). Every
 * failure surfaces as an IOException while reading or as an IllegalArgumentException that names
 * the problem.
 */
package com.obdelio.xmleditapp.edition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

public final class EvaluationKey
{
    public final String productCode;
    public final String productName;

    public final String firstName;
    public final String lastName;
    public final String position;
    public final String company;
    public final String address;
    public final String country;
    public final String phone;
    public final String email;

    public final Date issued;
    public final Date expires;
    
    /**
     * The stream is closed in the finally block even when parsing fails; a missing file throws
     * from FileInputStream before the try is entered.
     */
    public static final EvaluationKey load(File file, String productCode)
        throws IOException, IllegalArgumentException
    {
        Properties props = new Properties();
        BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
        try {
            props.load(in);
        }
        finally {
            in.close();
        }
        
        return load(props, productCode);
    }
    
    /**
     * Same as the File form, but reads from url.openStream().
     */
    public static final EvaluationKey load(URL url, String productCode)
        throws IOException, IllegalArgumentException
    {
        Properties props = new Properties();
        BufferedInputStream in = new BufferedInputStream(url.openStream());
        try {
            props.load(in);
        }
        finally {
            in.close();
        }
        
        return load(props, productCode);        
    }
    
    /**
     * A null productCode skips the product check; otherwise a mismatch throws before any other
     * field is read. Fields are read in order, so the first missing, empty or malformed property
     * is the one reported.
     */
    public static final EvaluationKey load(Properties props, String productCode)
        throws IllegalArgumentException
    {
        String s = getField(props, "EvaluationKey.productCode");
        if (productCode != null && ! productCode.equals(s)) {
            throw new IllegalArgumentException("expected a key for product '" + 
                                               productCode + "'" + ", found a key for product '" + 
                                               s + "'");
        }        

        String productName = getField(props, "EvaluationKey.productName");
        String firstName = getField(props,   "EvaluationKey.firstName");
        String lastName = getField(props,    "EvaluationKey.lastName");
        String position = getField(props,    "EvaluationKey.position");
        String company = getField(props,     "EvaluationKey.company");
        String address = getField(props,     "EvaluationKey.address");
        String country = getField(props,     "EvaluationKey.country");
        String phone = getField(props,       "EvaluationKey.phone");
        String email = getField(props,       "EvaluationKey.email");
        Date issued = getDateField(props,    "EvaluationKey.issued");
        Date expires = getDateField(props,   "EvaluationKey.expires");
        byte [] signature = getBinaryField(props, "EvaluationKey.signature");
        
        EvaluationKey key = new EvaluationKey(s, productName,
                                              firstName, lastName,
                                              position, company,
                                              address, country,
                                              phone, email,
                                              issued, expires);
        
        boolean verified;
        try {
            // The signature covers the text produced by toString(), not the raw file. The order of
            // properties and any extra properties in the file therefore do not matter, while
            // changing any field value changes the signed text.
            verified = Verify.verify(key.toString().getBytes("UTF-8"), signature);
        }
        catch (Exception e) {
            // Key or algorithm errors from Verify are rewrapped so that callers only see
            // IllegalArgumentException.
            throw new IllegalArgumentException("cannot verify evaluation key: " + e);
        }
        
        if (verified == false) {
            throw new IllegalArgumentException("evaluation key has been altered");
        }

        return key;
    }
    
    /**
     * Missing and empty values are both rejected, so every field of a loaded key is non-empty.
     */
    private static String getField(Properties props, String name)
        throws IllegalArgumentException
    {
        String s = props.getProperty(name);
        if (s == null || s.length() == 0) {
            throw new IllegalArgumentException("missing or empty property '" + name + "'");
        }
        return s;
    }
    
    /**
     * Shared by parsing and by toString(). The trailing Z is only literal text, so the GMT zone
     * set below is what makes parsed and formatted values agree with the signed text.
     */
    public static SimpleDateFormat dateFormat =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * A parse failure becomes an IllegalArgumentException that names the value and the property.
     */
    private static Date getDateField(Properties props, String name)
        throws IllegalArgumentException
    {
        String s = getField(props, name);
        try {
            return dateFormat.parse(s);
        }
        catch (ParseException e) {
            throw new IllegalArgumentException("'" + s + 
                                               "', invalid date value for property '" +
                                               name + "'");
        }
    }
    
    private static byte [] getBinaryField(Properties props, String name)
        throws IllegalArgumentException
    {
        String s = getField(props, name);
        try {
            return decodeHexBinary(s);
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("'" + s + 
                                               "', invalid binary value for property '" +
                                               name + "'");
        }
    }

    /**
     * Turns each pair of characters into one byte, with the first character giving the high four
     * bits and the second the low four. A six-character string yields three bytes; an odd length
     * is rejected before any work is done.
     */
    private static byte [] decodeHexBinary(String in)
        throws IllegalArgumentException
    {
        int inLen = in.length();
        if (inLen % 2 != 0) {
            throw new IllegalArgumentException();
        }

        byte [] out = new byte [inLen / 2];
        
        int o = 0;
        for (int i = 0; i < inLen; i += 2) {
            char c1 = in.charAt(i);
            char c2 = in.charAt(i + 1);

            int v;
            // The range check keeps c1 - '0' inside fromHex, whose last index is 'f' - '0'; an
            // entry of -1 rejects the character.
            if (c1 >= '0' && c1 <= 'f' &&
                (v = fromHex[c1 - '0']) >= 0) {
                c1 = (char) v;
            }
            else {
                throw new IllegalArgumentException();
            }

            if (c2 >= '0' && c2 <= 'f' &&
                (v = fromHex[c2 - '0']) >= 0) {
                c2 = (char) v;
            }
            else {
                throw new IllegalArgumentException();
            }

            // c1 and c2 now hold values below 16, so the mask and shift pack them into one byte.
            out[o++] = (byte) (((c1 & 0xf) << 4) | (c2 & 0xf));
        }

        return out;
    }

    /**
     * Indexed by the character minus '0', up to 'f'; -1 marks characters that are not accepted.
     */
    private static final int [] fromHex = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, -1, -1, -1, -1, -1, -1,
        -1, 10, 11, 12, 13, 14, 15, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 
        -1, 10, 11, 12, 13, 14, 15};
    
    public EvaluationKey(String productCode, String productName, 
                         String firstName, String lastName,
                         String position, String company,
                         String address, String country,
                         String phone, String email,
                         Date issued, Date expires)
    {
        this.productCode = productCode;
        this.productName = productName;

        this.firstName = firstName;
        this.lastName = lastName;
        this.position = position;
        this.company = company;
        this.address = address;
        this.country = country;
        this.phone = phone;
        this.email = email;
        
        this.issued = issued;
        this.expires = expires;
    }
    
    /**
     * A key is still valid at exactly the expires instant; it counts as expired only once the
     * clock passes it.
     */
    public boolean isExpired()
    {
        return (System.currentTimeMillis() > expires.getTime());
    }

    public String toString()
    {
        // Emits name=value lines in a fixed order, with dates formatted by dateFormat. This exact
        // text is what the signature covers, so changing labels, order or separators makes every
        // existing key fail verification.
        StringBuilder buffer = new StringBuilder();

        // Order of fields is set in stone!
        
        buffer.append("productCode=");
        buffer.append(productCode);
        buffer.append('\n');
        
        buffer.append("productName=");
        buffer.append(productName);
        buffer.append('\n');

        buffer.append("firstName=");
        buffer.append(firstName);
        buffer.append('\n');

        buffer.append("lastName=");
        buffer.append(lastName);
        buffer.append('\n');

        buffer.append("position=");
        buffer.append(position);
        buffer.append('\n');

        buffer.append("company=");
        buffer.append(company);
        buffer.append('\n');

        buffer.append("address=");
        buffer.append(address);
        buffer.append('\n');

        buffer.append("country=");
        buffer.append(country);
        buffer.append('\n');

        buffer.append("phone=");
        buffer.append(phone);
        buffer.append('\n');

        buffer.append("email=");
        buffer.append(email);
        buffer.append('\n');
        
        buffer.append("issued=");
        buffer.append(dateFormat.format(issued));
        buffer.append('\n');

        buffer.append("expires=");
        buffer.append(dateFormat.format(expires));
        buffer.append('\n');

        return buffer.toString();
    }
}
