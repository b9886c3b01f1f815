/*
 * Turns the running device's build brand and model, or a stored wearable product code, into a
 * readable device name for analytics. getDeviceName switches on the brand: one branch parses the
 * model code position by position, others look up a short code slice, and some return a fixed form
 * at once. Results are kept in static fields, so later calls with the same flag return the first
 * computed string. getUrlEncodedName wraps getDeviceName, and getWearableName reads the product
 * code from default shared preferences once, then hands it to getNameFromProductId.
 */
package app.analytics;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;

public class DeviceNames {
    /**
     * Null means not yet computed. Each flag value has its own slot, and the slots are never
     * cleared. The build values they derive from do not change while the process runs.
     */
    private static String cachedFullName, cachedBriefName;
    /**
     * Empty means not yet loaded. Because an empty stored value is indistinguishable from this,
     * preferences are re-read on every call until a non-empty id is found.
     */
    private static String cachedProductId = "";

    public static String getAndroidVersion() {
        return "Android " + Build.VERSION.RELEASE;
    }

    /**
     * With full=true the result carries extra detail (region and raw model in parentheses) where
     * the brand branch supports it. Brands that return early give the same string for both flag
     * values.
     */
    public static String getDeviceName(boolean full) {
        if (full && cachedFullName != null)
            return cachedFullName;
        if (!full && cachedBriefName != null)
            return cachedBriefName;

        String manufacturer = Build.BRAND;
        String model = Build.MODEL;
        // Fallback used for unlisted brands and for any exception thrown while slicing the model
        // code, e.g. a model shorter than the offsets below expect.
        String defaultName = manufacturer + " \u2022 " + model;
        String name = "";
        try {
            // Brand matching is an exact, case-sensitive string switch, which is why several
            // spellings of one brand are listed as separate cases.
            switch (manufacturer) {
                case "samsung":
                case "Verizon": {
                    // Model code layout: 3 prefix chars, type letter, two-digit series, variant digit, region suffix
                    String type = model.substring(3, 4);
                    // The substring calls here require the model to be at least 7 characters long.
                    // A shorter one throws StringIndexOutOfBoundsException, which the outer catch
                    // turns into the default name.
                    String detail = model.substring(4, 6);
                    String extra = model.substring(6, 7);

                    // Maps the type letter to a series prefix, and an unlisted letter is appended
                    // as is. For "F" the whole base name is chosen here from detail, which is why
                    // several detail cases below skip appending when type is "F".
                    switch (type) {
                        default:
                            name += type;
                            break;
                        case "T":
                            name += "Tab A";
                            break;
                        case "G":
                            name += "S";
                            break;
                        case "N":
                            name += "Note";
                            break;
                        case "F":
                            name += detail.equals("91") ? "Z Fold 2" : (detail.equals("90") ? "Fold" : "Z Flip");
                            break;
                    }

                    // Appends a series number derived from the two-digit detail, and an unlisted
                    // detail is appended verbatim. Example: model "ABCX423" gives type "X", detail
                    // "42", extra "3". Neither is listed, so name becomes "X42".
                    switch (detail) {
                        default:
                            name += detail;
                            break;
                        case "61":
                            // Assigns instead of appending, so the prefix from the first switch is
                            // discarded.
                            name = type.equals("G") ? "J7 Prime" : "J6+";
                            break;
                        case "97":
                            name += "10";
                            // The "e" suffix applies only to type "G" with variant digit 0. Other
                            // types get just the number.
                            if (type.equals("G"))
                                name += extra.equals("0") ? "e" : "";
                            break;
                        case "95":
                            name += "8";
                            break;
                        case "96":
                            name += "9";
                            break;
                        case "93":
                            name += "7";
                            break;
                        case "98":
                            name += "20";
                            break;
                        case "81":
                            name += "8";
                            break;
                        case "91":
                            // Type "F" already has its full name from the first switch. For
                            // others, variant 5 keeps the raw "91" and any other variant gives a
                            // year-tagged name.
                            if (!type.equals("F"))
                                name += extra.equals("5") ? "91" : "4 2014";
                            break;
                        case "90":
                            if (!type.equals("F"))
                                name += type.equals("G") ? "5" : "90";
                            break;
                        case "75":
                            name += "7 2018";
                            break;
                        case "57":
                            // Another assignment that replaces whatever the type switch produced.
                            name = "J5 Prime";
                            break;
                        case "60":
                            name += "6";
                            break;
                        case "53":
                            name += "8";
                            break;
                        case "33":
                            name += "3 2017";
                            break;
                        case "78":
                            name += "20 FE";
                            break;
                        case "77":
                            name += "10 Lite";
                            break;
                        case "70":
                            if (!type.equals("F"))
                                name += "70";
                            break;
                        case "72":
                            name += "7 2017";
                            break;
                        case "73":
                            name += "8+";
                            break;
                        case "71":
                            name += extra.equals("5") ? "71" : "7 2016";
                            break;
                        case "51":
                            // Type "T" gets nothing appended here, so its name stays the bare
                            // prefix from the first switch plus any extra suffix.
                            if (!type.equals("T"))
                                name += extra.equals("5") ? "51" : "5 2016";
                            break;
                        case "52":
                            name += "5 2017";
                            break;
                        case "92":
                            name += type.equals("G") ? "6" : "9 2018";
                            break;
                    }

                    // The variant digit adds a suffix, and unlisted digits such as "0" or "3" add
                    // nothing. Digit "5" adds "+" only for types "G" and "N", and digit "7" means
                    // a plain "s" only for type "A".
                    switch (extra) {
                        case "5":
                            name += type.equals("G") || type.equals("N") ? "+" : "";
                            break;
                        case "6":
                            name += type.equals("F") ? " 5G" : "+ 5G";
                            break;
                        case "7":
                            name += type.equals("A") ? "s" : " 5G";
                            break;
                        case "8":
                            name += " Ultra 5G";
                            break;
                        case "1":
                            name += " 5G";
                            break;
                        case "2":
                            name += " Active";
                            break;
                    }

                    // Because substring(6, 7) already succeeded, the model has at least 7
                    // characters. substring(7) therefore cannot throw here and yields "" for a
                    // 7-character model, which matches no case and adds nothing.
                    if (full) {
                        String region = model.substring(7);
                        // The whole remainder after position 7 is compared, so multi-character
                        // suffixes like "U1" or "FN" must match exactly. A suffix with trailing
                        // characters beyond the listed ones gets no region label.
                        switch (region) {
                            case "F":
                                name += " (Europe)";
                                break;
                            case "N":
                                name += " (Korean)";
                                break;
                            case "L":
                                name += " (Korean)";
                                break;
                            case "K":
                                name += " (Korean)";
                                break;
                            case "S":
                                name += " (Korean)";
                                break;
                            case "P":
                                name += " (Sprint)";
                                break;
                            case "W":
                                name += " (Canada)";
                                break;
                            case "M":
                                name += " (Latin America)";
                                break;
                            case "V":
                                name += " (Verizon)";
                                break;
                            case "G":
                                name += " (Latin America)";
                                break;
                            case "U":
                                name += " (US)";
                                break;
                            case "0":
                                name += " (China)";
                                break;
                            case "U1":
                                name += " (US Unlocked)";
                                break;
                            case "I":
                                name += " (Asia, Australia)";
                                break;
                            case "R4":
                                name += " (US Cellular)";
                                break;
                            case "T":
                                name += " (T-Mobile)";
                                break;
                            case "DS":
                                name += " (Global Dual-SIM)";
                                break;
                            case "FN":
                                name += " (Europe)";
                                break;
                            case "A":
                                name += " (AT&T)";
                                break;
                            case "FD":
                                name += " (Global Dual-SIM)";
                                break;
                        }
                    }
                    break;
                }

                // This branch and the next two cache the same string in both slots and return
                // before the final step, so the full form never gets the model appended.
                case "google":
                    name = "Google " + model;
                    cachedBriefName = name;
                    cachedFullName = name;
                    return name;

                case "htc":
                case "motorola":
                    cachedBriefName = model;
                    cachedFullName = model;
                    return model;

                case "Redmi":
                case "xiaomi":
                case "Xiaomi":
                    name = "Xiaomi " + model;
                    cachedBriefName = name;
                    cachedFullName = name;
                    return name;

                // Looks up the first three characters of the model. An unmatched code leaves just
                // the brand word, which the final step still extends with the model in full mode.
                case "HONOR": {
                    name = "Honor";
                    String nameCode = model.substring(0, 3);
                    switch (nameCode) {
                        case "STF":
                            name += " 9";
                            break;
                        case "COL":
                            name += " 10";
                            break;
                        case "JSN":
                            name += " 8X";
                            break;
                    }
                    break;
                }

                case "HUAWEI": {
                    name = "Huawei";
                    // A model shorter than 3 characters throws and falls back to the default name.
                    String nameCode = model.substring(0, 3);
                    switch (nameCode) {
                        case "ANE":
                            name += " P20 Lite";
                            break;
                        case "CLT":
                            name += " P20 Pro";
                            break;
                        case "EVR":
                            name += " Mate 20 X";
                            break;
                        case "NEO":
                            name += " Mate RS Porsche Design";
                            break;
                        case "SNE":
                            name += " Mate 20 lite";
                            break;
                        case "MAR":
                            name += " P30 Lite";
                            break;
                        case "ELS":
                            name += " P40 Pro";
                            break;
                        case "HMA":
                            name += " Mate 20";
                            break;
                        case "POT":
                            name += " P Smart 2019";
                            break;
                        case "ELE":
                            name += " P30";
                            break;
                        case "LIO":
                            name += " Mate 30 Pro";
                            break;
                        case "STK":
                            name += " Y9 Prime 2019";
                            break;
                        case "PAR":
                            name += " nova 3";
                            break;
                        case "INE":
                            name += " nova 3i";
                            break;
                        case "BLA":
                            name += " Mate 10 Pro";
                            break;
                        case "LDN":
                            name += " Y7 2018";
                            break;
                        case "YAL":
                            // Assigns rather than appends, so this code yields a name without this
                            // branch's brand prefix.
                            name = "Honor 20";
                            break;
                        case "TAS":
                            name += " Mate 30";
                            break;
                        case "LYA":
                            name += " Mate 20 Pro";
                            break;
                        case "EML":
                            name += " P20";
                            break;
                        case "VOG":
                            name += " P30 Pro";
                            break;
                        case "RNE":
                            name += " Mate 10 lite";
                            break;
                        case "VTR":
                            name += " P10";
                            break;
                        case "WAS":
                            name += " P10 lite";
                            break;
                        case "GRA":
                            name += " P8 2015";
                            break;
                        case "PRA":
                            name += " P8 Lite 2017";
                            break;
                        case "COL":
                            name += " Honor 10";
                            break;
                        case "VNS":
                            name += " P9 lite";
                            break;
                    }
                    break;
                }

                case "Nokia": {
                    name = "Nokia";
                    // Exact whole-model matches only. Any other model leaves the bare brand word.
                    switch (model) {
                        case "TA-1027":
                            name += " 5 2017";
                            break;
                    }
                    break;
                }

                case "ZTE": {
                    name = "ZTE";
                    switch (model) {
                        case "Z971":
                            name += " BLADE SPARK 2017";
                            break;
                    }
                    break;
                }

                case "asus": {
                    name = "ASUS";
                    // Compares everything from position 5 onward. A model shorter than 5
                    // characters throws and yields the default name.
                    switch (model.substring(5)) {
                        case "X01BDA":
                            name += " Zenfone Max Pro";
                            break;
                        case "X00DD":
                            name += " Zenfone 3 Max 2016";
                            break;
                        case "X00LD":
                            name += " Zenfone 4 Selfie 2017";
                            break;
                    }
                    break;
                }

                case "OnePlus": {
                    name = "OnePlus";
                    String modelCode = model;
                    // substring(8) skips the 7-character prefix plus the one separator character
                    // after it. Models without the prefix are matched whole.
                    if (model.startsWith("ONEPLUS"))
                        modelCode = model.substring(8);
                    switch (modelCode) {
                        case "HD1903":
                        case "HD1900":
                        case "HD1901":
                        case "HD1907":
                            name += " 7T";
                            break;
                        case "GM1917":
                        case "GM1915":
                        case "GM1913":
                        case "GM1911":
                        case "GM1910":
                            name += " 7 Pro";
                            break;
                        case "GM1901":
                        case "GM1900":
                            name += " 7";
                            break;
                        case "HD1913":
                        case "HD1911":
                        case "HD1910":
                            name += " 7T Pro";
                            break;
                        case "A6003":
                        case "A6000":
                            name += " 6";
                            break;
                        case "A6013":
                        case "A6010":
                            name += " 6T";
                            break;
                        case "A5010":
                        case "A5003":
                            name += " 5T";
                            break;
                        case "A5000":
                            name += " 5";
                            break;
                    }
                    break;
                }

                case "lge": {
                    name = "LG";
                    // Uses characters 3 to 5, so codes from differently laid-out models (e.g.
                    // "-G6" versus "H87") can map to the same name.
                    String nameCode = model.substring(3, 6);
                    switch (nameCode) {
                        case "-G6":
                        case "H87":
                            name += " G6";
                            break;
                        case "H93":
                            name += " V30";
                            break;
                        case "VS9":
                        case "LS9":
                        case "US9":
                            name += " V30";
                            break;
                        case "V40":
                            name += " V40 ThinQ";
                            break;
                        case "V45":
                        case "V50":
                            name += " V50 ThinQ 5G";
                            break;
                        case "G82":
                        case "820":
                            name += " G8 ThinQ";
                            break;
                        case "G71":
                            name += " G7 ThinQ";
                            break;
                        case "Q71":
                            name += " Q Stylus";
                            break;
                        case "H85":
                            name += " G5";
                            break;
                    }
                    break;
                }

                case "OPPO": {
                    name = "Oppo";
                    switch (model) {
                        case "CPH1707":
                            name += " R11 2017";
                            break;
                        case "CPH1721":
                            name += " R11s Plus 2017";
                            break;
                        case "CPH1823":
                            name += " F9 2018";
                            break;
                        case "CPH1877":
                            name += " RX17 Pro 2018";
                            break;
                    }
                    break;
                }

                case "Sony":
                case "docomo": {
                    name = "Sony";
                    switch (model) {
                        case "SO-05K":
                            name += " Xperia XZ2 Compact (Japan)";
                            break;
                        case "F8331":
                            name += " Xperia XZ 2016";
                            break;
                    }
                    break;
                }

                case "vivo": {
                    name = "Vivo";
                    // Matches the model from position 5 onward, with the same short-model fallback
                    // as the branch above.
                    switch (model.substring(5)) {
                        case "1723":
                            name += " V9 2018";
                            break;
                    }
                    break;
                }

                // Unlisted brands cache the default form in both slots, so it never carries the
                // model in parentheses a second time.
                default:
                    cachedBriefName = defaultName;
                    cachedFullName = defaultName;
                    return defaultName;
            }
        } catch (Exception ex) {
            cachedBriefName = defaultName;
            cachedFullName = defaultName;
            return defaultName;
        }

        // Only the slot for the requested flag is filled. The other is computed independently on
        // its own first call. Example: "ABCX423" gives "X42" brief and "X42 (ABCX423)" full, with
        // no region because nothing follows position 7.
        if (!full) {
            cachedBriefName = name;
            return name;
        } else {
            cachedFullName = name + " (" + model + ")";
            return cachedFullName;
        }
    }

    public static String getUrlEncodedName(boolean full) {
        // Only '+' and '&' are percent-escaped, because the generated names and region labels
        // contain those characters. Spaces and the bullet in the default name are passed through
        // unchanged.
        return getDeviceName(full).replace("+", "%2B").replace("&", "%26");
    }

    public static String getWearableName(Context context, boolean full) {
        // The lookup uses the "productId" key with "" as the default. The stored id is cached only
        // once it is non-empty.
        if (cachedProductId.isEmpty())
            cachedProductId = PreferenceManager.getDefaultSharedPreferences(context).getString("productId", "");

        return getNameFromProductId(cachedProductId, full);
    }

    /**
     * Position 4 to 5 of the id selects the model family and position 6 is the variant digit. Ids
     * shorter than 7 characters, including "", are returned unchanged.
     */
    public static String getNameFromProductId(String productId, boolean full) {
        if (productId.length() < 7)
            return productId;

        String nameCode = productId.substring(4, 6);
        String region = productId.substring(6, 7);
        String name;

        // Cases that return directly never receive the LTE suffix at the end. Only cases that
        // break out with a name set can get it.
        switch (nameCode) {
            case "37":
                // The variant digit alters the name here regardless of the full flag, so brief and
                // full results are identical.
                return "Fit" + (region.equals("5") ? "-e" : "");

            case "75":
                return "Gear S";

            case "72":
                return "Gear S2";

            case "60":
                return "Gear Sport";

            case "38":
                return "Gear 2" + (region.equals("1") ? " Neo" : "");

            case "36":
                return "Gear Fit2" + (region.equals("5") ? " Pro" : "");

            case "50":
                return "Active";

            // From here the full flag adds a size or style suffix. In full mode a variant digit of
            // 5 also gets the LTE suffix below. Example: an id ending in "775" in full mode yields
            // the base name, its full suffix, then " LTE".
            case "77":
                name = "Gear S3" + (full ? " Classic" : "");
                break;

            case "76":
                name = "Gear S3" + (full ? " Frontier" : "");
                break;

            case "80":
                name = "Watch" + (full ? " 46mm" : "");
                break;

            case "81":
                name = "Watch" + (full ? " 42mm" : "");
                break;

            case "84":
                name = "Watch3" + (full ? " 45mm" : "");
                break;

            case "85":
                name = "Watch3" + (full ? " 41mm" : "");
                break;

            case "82":
                name = "Active2" + (full ? " 44mm" : "");
                break;

            case "83":
                name = "Active2" + (full ? " 40mm" : "");
                break;

            // This case returns before the LTE step, so variant 5 instead gets a style-plus-3G
            // suffix, and only in full mode. Unlisted variants leave the base name.
            case "73":
                name = "Gear S2";
                if (full) {
                    switch (region) {
                        case "0":
                            name += " 3G";
                            break;
                        case "5":
                            name += " Classic 3G";
                            break;
                        case "2":
                            name += " Classic";
                            break;
                    }
                }
                return name;

            // Unrecognised family codes return the raw id, e.g. "ABCD995" gives "ABCD995" whatever
            // the flag.
            default:
                return productId;
        }

        // Variant digit 5 marks the LTE model
        return full && region.equals("5") ? name + " LTE" : name;
    }
}
