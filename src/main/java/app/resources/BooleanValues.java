/*
 * Compile-time switches; as static final constants initialised with literals, they are inlined
 * where used, so changing one needs a rebuild of every user.
 */
package app.resources;

/**
 * Build flags. trueValue turns on the privacy-policy dialog and SMS backup/restore (and its
 * default-SMS permission item); falseValue sends the update button to the app market instead of
 * the in-app download; smsEnabled offers the import of received SMS.
 */
public class BooleanValues {
    public static final boolean trueValue = true;
    public static final boolean falseValue = false;
    public static final boolean smsEnabled = true;
}
