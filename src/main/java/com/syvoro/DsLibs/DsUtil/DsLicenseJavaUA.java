package com.syvoro.DsLibs.DsUtil;

import com.syvoro.DsLibs.license.FlexlmLicense;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * DsLicense provides methods to checkout and checkin Flexlm licenses. You may
 * also retrieve meta-information about the SDK.
 *
 */
public final class DsLicenseJavaUA {

  private static FlexlmLicense lic = null;
  private static String feature = "Java_UA";
  private static String version = "1.0";
  private static String location = null;
  private static int major = 1;
  private static int minor = 0;
  private static int micro = 0;
  private static int build = 0;
  private static String time;

  /**
   * Checks out the license configured via DSUA_INSTALL_DIR.
   */
  public static void checkout() {
    // The license path is resolved from the system property only once and then reused.
    if (null == location) loadLicenseFile();
    checkout(feature, location);
  }

  /**
   * Constructs and checks out a license for the passed in product featureName.
   *
   * @param featureName The feature to check for.
   * @param location The location of the license file.
   */
  public static void checkout(String featureName, String location) {
    // A single FlexlmLicense is created lazily and reused by every later checkout and checkin.
    if (lic == null) {
      lic = new FlexlmLicense();
    }

    try {
      // Any failure here ends the process with status 1 instead of throwing to the caller.
      lic.checkout(featureName, version, location);
    } catch (Exception exc) {
      System.err.println("The license is either missing, invalid or expired\n\n");
      System.err.println(contactInfo);
      System.exit(1);
    }
  }

  /**
   * Checks in the license.
   */
  public static void checkin() {
    // Does nothing unless a checkout created the license object first.
    if (lic != null)
      lic.checkin();
  }

  /**
   * Returns the complete version +build number of the current SDK.
   *
   * @return The complete version of the current SDK.
   */
  public static String getVersion() {
    // With the fields as set, this gives "SIP JUACore v1.0.0_0_" followed by the six digits from
    // getTime().
    return "SIP JUACore v" + major + "." + minor + "." + micro + "_" + build
        + "_" + getTime();
  }

  /**
   * Returns the compact version +build number of the current SDK.
   *
   * @return The compact version of the current SDK.
   */
  public static String getVersionCompact() {
    return "JUACore v" + major + "." + minor + "." + micro + "_" + build;
  }

  /**
   * Returns the build date of the current SDK, or the current date if none
   * is set.
   *
   * @return The SDK build date.
   */
  public static String getTime() {
    SimpleDateFormat formatter = new SimpleDateFormat("MMddyy");
    // The "MMddyy" pattern gives two digits each for month, day and year. When time is null, the
    // current date is used.
    String tim = formatter.format(null != time ? new Date(time) : new Date());
    return tim;
  }

  /**
   * Get the major version of the SDK libraries.
   *
   * @return The major version.
   */
  public static int getMajor() {
    return major;
  }

  /**
   * Get the minor version of the SDK libraries.
   *
   * @return The minor version.
   */
  public static int getMinor() {
    return minor;
  }

  /**
   * Get the micro version of the SDK libraries.
   *
   * @return The micro version.
   */
  public static int getMicro() {
    return micro;
  }

  /**
   * Get the build version of the SDK libraries.
   *
   * @return The build version.
   */
  public static int getBuild() {
    return build;
  }

  /**
   * Private so the class, which has only static members, cannot be instantiated.
   */
  private DsLicenseJavaUA() {
  }

  private static void loadLicenseFile() {
    location = System.getProperty("DSUA_INSTALL_DIR");
    // Without the property the process ends with status 1, so checkout() never runs with a null
    // location.
    if (location == null) {
      System.err.println(
          "ERROR: License information not specified\n" +
              "Specify the property [DSUA_INSTALL_DIR] to the directory where your license file is located\n\n");
      System.exit(1);
    }
    // The license file is always dsua.dat inside that directory, joined with the platform
    // separator.
    location = location + File.separatorChar + "dsua.dat";
  }

  private static String contactInfo = "Please see the information below.\n\n" +
      "If you have any questions or issues with the installation or testing " +
      "of this product, please contact Acme in the following way:\n\n" +
      "If you are a licensed customer with a valid maintenance agreement, " +
      "please contact:\n\n" +
      "Acme Customer Service\n" +
      "\tPhone: 1.555.000.0000\n" +
      "\tEmail: support@acme.example\n\n" +
      "If you are a potential customer evaluating Acme products, please " +
      "contact:\n\n" +
      "Evaluation Support\n" +
      "\tEmail:evaluation@acme.example\n\n" +
      "Please be prepared to provide your name, company name, phone number " +
      "and a detailed description of your question or problem.\n";

  public static void main(String args[]) {
    System.out.println(DsLicenseJavaUA.getVersion());
  }
}
