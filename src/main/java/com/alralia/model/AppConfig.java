/*
 * Holds the centre's settings and the versions of its downloaded files. loadFromJson reads them
 * from JSON and toJson writes them back, which is also how the object crosses a Parcel. Colours
 * are kept as the server's text and parsed only when a getter is called, so a bad value never
 * stops loading. The four version lists are exposed twice, as the raw server lists and as
 * file-state views. Only the image view remaps positions through IMAGE_IDS; the other three hand
 * out the same list objects.
 */
package com.alralia.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of the centre, read from the server's "Configuracion" object. Absent or null keys
 * keep the defaults below. toJson writes the same keys, so its text can be read back by
 * loadFromJson; the parcel carries that text too.
 */
public class AppConfig implements Parcelable {

    /**
     * Image id held at each position of the "Imagenes" list (the order DownloadFragment uses).
     * The file-state list of images is indexed by image id instead.
     */
    private static final int[] IMAGE_IDS = {9, 10, 17, 18, 7, 8, 15, 16, 1, 2, 0, 3, 4, 5, 6, 13, 14, 19, 20, 11, 12};

    /**
     * A new AppConfig, such as the blank one that MenuActivity.elegirCentro saves, starts at "0",
     * the version that asks for the whole configuration.
     */
    private String versionConfig = "0";
    /**
     * -1 marks installation and chain as unset.
     */
    private int installationId = -1;
    private int chainId = -1;
    /**
     * Also -1 until the server sends a value.
     */
    private int defaultInstallationId = -1;
    private String centerName;
    private String chainName;
    private String appName;
    private String apiUrl;
    private String apiSecret;
    private String registerUrl;
    private String forgotPasswordUrl;

    /**
     * Stored as text; each colour getter parses it on every call and falls back to black or white.
     */
    private String primaryColor = "#000000";
    private String secondaryColor = "#FFFFFF";
    private String colorNavigation = "#000000";
    private String colorNavigationText = "#FFFFFF";
    private String colorAccent = "#000000";
    private String colorBackground = "#FFFFFF";
    private String textColor = "#000000";
    private String backgroundColor = "#FFFFFF";
    private String filterBackgroundColor = "#FFFFFF";

    private boolean passport;
    private boolean chain;
    private boolean multiCenter;
    private boolean centerFilterEnabled;
    private int filterMode = 0;
    /**
     * Used when the server sends no DiasACargar.
     */
    private int daysToLoad = 7;
    private int tpvMode = 0;

    /**
     * Versions of the downloaded files, as text. "0" marks a file to fetch again.
     */
    private ArrayList<String> images = new ArrayList<>();
    private ArrayList<String> languages = new ArrayList<>();
    private ArrayList<String> partners = new ArrayList<>();
    private ArrayList<String> icons = new ArrayList<>();

    public AppConfig() {
    }

    /**
     * Merges rather than resets. isNull is true both for an absent key and for a JSON null, so
     * such keys keep whatever the object already held. A key of the wrong type throws
     * JSONException after the earlier keys have already been applied.
     */
    public void loadFromJson(JSONObject j) throws JSONException {
        if (!j.isNull("VersionConfiguracion"))
            this.versionConfig = j.get("VersionConfiguracion").toString();
        if (!j.isNull("IDInstalacion"))
            this.installationId = j.getInt("IDInstalacion");
        if (!j.isNull("IDCadena"))
            this.chainId = j.getInt("IDCadena");
        if (!j.isNull("IDInstalacionPorDefecto"))
            this.defaultInstallationId = j.getInt("IDInstalacionPorDefecto");
        if (!j.isNull("NombreInstalacion"))
            this.centerName = j.getString("NombreInstalacion");
        if (!j.isNull("NombreCadena"))
            this.chainName = j.getString("NombreCadena");
        if (!j.isNull("NombreApp"))
            this.appName = j.getString("NombreApp");
        if (!j.isNull("UrlApi"))
            this.apiUrl = j.getString("UrlApi");
        if (!j.isNull("ApiSecret"))
            this.apiSecret = j.getString("ApiSecret");
        if (!j.isNull("URL_DarDeAlta"))
            this.registerUrl = j.getString("URL_DarDeAlta");
        // This key text has to match the one in toJson character for character, ñ included.
        if (!j.isNull("URL_RecordarCotnraseña"))
            this.forgotPasswordUrl = j.getString("URL_RecordarCotnraseña");

        if (!j.isNull("ColorPrimario"))
            this.primaryColor = j.getString("ColorPrimario");
        if (!j.isNull("ColorSecundario"))
            this.secondaryColor = j.getString("ColorSecundario");
        if (!j.isNull("ColorNavegacion"))
            this.colorNavigation = j.getString("ColorNavegacion");
        if (!j.isNull("ColorTextoNavegacion"))
            this.colorNavigationText = j.getString("ColorTextoNavegacion");
        if (!j.isNull("ColorAcento"))
            this.colorAccent = j.getString("ColorAcento");
        if (!j.isNull("ColorFondo"))
            this.colorBackground = j.getString("ColorFondo");
        if (!j.isNull("ColorTexto"))
            this.textColor = j.getString("ColorTexto");
        if (!j.isNull("ColorFondoTitulo"))
            this.backgroundColor = j.getString("ColorFondoTitulo");
        if (!j.isNull("ColorFondoFiltro"))
            this.filterBackgroundColor = j.getString("ColorFondoFiltro");

        if (!j.isNull("EsPasaporte"))
            this.passport = j.getBoolean("EsPasaporte");
        if (!j.isNull("EsCadena"))
            this.chain = j.getBoolean("EsCadena");
        if (!j.isNull("EsMulticentro"))
            this.multiCenter = j.getBoolean("EsMulticentro");
        if (!j.isNull("FiltroCentros"))
            this.centerFilterEnabled = j.getBoolean("FiltroCentros");
        if (!j.isNull("ModoFiltro"))
            this.filterMode = j.getInt("ModoFiltro");
        if (!j.isNull("DiasACargar"))
            this.daysToLoad = j.getInt("DiasACargar");
        if (!j.isNull("ModoTPV"))
            this.tpvMode = j.getInt("ModoTPV");

        // Each list is replaced whole, not merged with the previous one.
        if (!j.isNull("Imagenes"))
            this.images = readList(j.getJSONArray("Imagenes"));
        if (!j.isNull("Idiomas"))
            this.languages = readList(j.getJSONArray("Idiomas"));
        if (!j.isNull("Patrocinadores"))
            this.partners = readList(j.getJSONArray("Patrocinadores"));
        if (!j.isNull("Iconos"))
            this.icons = readList(j.getJSONArray("Iconos"));
    }

    /**
     * Writes every field under the key that loadFromJson reads, so loadFromJson(new
     * JSONObject(toJson())) rebuilds the same values.
     */
    public String toJson() {
        JSONObject j = new JSONObject();
        try {
            j.put("VersionConfiguracion", versionConfig);
            j.put("IDInstalacion", installationId);
            j.put("IDCadena", chainId);
            j.put("IDInstalacionPorDefecto", defaultInstallationId);
            // In org.json, put with a null value removes the key, so unset names and addresses are
            // left out and read back as null.
            j.put("NombreInstalacion", centerName);
            j.put("NombreCadena", chainName);
            j.put("NombreApp", appName);
            j.put("UrlApi", apiUrl);
            j.put("ApiSecret", apiSecret);
            j.put("URL_DarDeAlta", registerUrl);
            j.put("URL_RecordarCotnraseña", forgotPasswordUrl);
            // Colours are written as the stored text, so even text that cannot be parsed survives
            // a round trip.
            j.put("ColorPrimario", primaryColor);
            j.put("ColorSecundario", secondaryColor);
            j.put("ColorNavegacion", colorNavigation);
            j.put("ColorTextoNavegacion", colorNavigationText);
            j.put("ColorAcento", colorAccent);
            j.put("ColorFondo", colorBackground);
            j.put("ColorTexto", textColor);
            j.put("ColorFondoTitulo", backgroundColor);
            j.put("ColorFondoFiltro", filterBackgroundColor);
            j.put("EsPasaporte", passport);
            j.put("EsCadena", chain);
            j.put("EsMulticentro", multiCenter);
            j.put("FiltroCentros", centerFilterEnabled);
            j.put("ModoFiltro", filterMode);
            j.put("DiasACargar", daysToLoad);
            j.put("ModoTPV", tpvMode);
            j.put("Imagenes", new JSONArray(images));
            j.put("Idiomas", new JSONArray(languages));
            j.put("Patrocinadores", new JSONArray(partners));
            j.put("Iconos", new JSONArray(icons));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return j.toString();
    }

    private static ArrayList<String> readList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Any element becomes text: 2 becomes "2", and a JSON null becomes "null".
            list.add(array.get(i).toString());
        }
        return list;
    }

    /**
     * Colours arrive as text such as "#1E88E5". Text Color.parseColor cannot read gives the
     * fallback.
     */
    private static int parseColor(String value, int fallback) {
        // Any exception, including one from an unknown format or a null value, returns the
        // fallback instead of propagating.
        try {
            return Color.parseColor(value);
        } catch (Exception e) {
            return fallback;
        }
    }

    public String getVersionConfig() {
        return versionConfig;
    }

    public void setVersionConfig(String versionConfig) {
        this.versionConfig = versionConfig;
    }

    /**
     * The downloaded files belong to the configuration version, so a reset of the resources is a
     * reset of that version: "0" makes the next request fetch the whole configuration again.
     */
    public void setResourceVersion(String resourceVersion) {
        // Writes the same field as setVersionConfig.
        this.versionConfig = resourceVersion;
    }

    public int getInstallationId() {
        return installationId;
    }

    public void setInstallationId(int installationId) {
        this.installationId = installationId;
    }

    public int getChainId() {
        return chainId;
    }

    public void setChainId(int chainId) {
        this.chainId = chainId;
    }

    public int getDefaultInstallationId() {
        return defaultInstallationId;
    }

    public String getCenterName() {
        return centerName;
    }

    public String getChainName() {
        return chainName;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * Host (and port) of the API, without scheme: addresses are "https://" + this + path.
     */
    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public String getApiSecret() {
        return apiSecret;
    }

    public String getRegisterUrl() {
        return registerUrl;
    }

    public String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }

    public int getPrimaryColor() {
        return parseColor(primaryColor, Color.BLACK);
    }

    public int getSecondaryColor() {
        return parseColor(secondaryColor, Color.WHITE);
    }

    public int getColorNavigation() {
        return parseColor(colorNavigation, Color.BLACK);
    }

    public int getColorNavigationText() {
        return parseColor(colorNavigationText, Color.WHITE);
    }

    public int getColorAccent() {
        return parseColor(colorAccent, Color.BLACK);
    }

    public int getColorBackground() {
        return parseColor(colorBackground, Color.WHITE);
    }

    public int getTextColor() {
        return parseColor(textColor, Color.BLACK);
    }

    public int getBackgroundColor() {
        return parseColor(backgroundColor, Color.WHITE);
    }

    public int getFilterBackgroundColor() {
        return parseColor(filterBackgroundColor, Color.WHITE);
    }

    public boolean isPassport() {
        return passport;
    }

    public boolean isChain() {
        return chain;
    }

    public boolean isMultiCenter() {
        return multiCenter;
    }

    public boolean isCenterFilterEnabled() {
        return centerFilterEnabled;
    }

    /**
     * How the group-class schedule shows its filters; 0 hides them.
     */
    public int getFilterMode() {
        return filterMode;
    }

    public int getDaysToLoad() {
        return daysToLoad;
    }

    /**
     * Above -1 the payment answer is a GatewayResponse, otherwise a RedsysOperation.
     */
    public int getTpvMode() {
        // With the default 0, the answer is read as a GatewayResponse.
        return tpvMode;
    }

    public ArrayList<String> getImages() {
        // The list itself is returned, so changes made through it change this configuration.
        return images;
    }

    public void setImages(ArrayList<String> images) {
        this.images = images;
    }

    public ArrayList<String> getLanguages() {
        return languages;
    }

    public ArrayList<String> getPartners() {
        return partners;
    }

    public ArrayList<String> getIcons() {
        return icons;
    }

    /**
     * Image versions indexed by image id (the order of the image file names), built from the
     * position-ordered "Imagenes" list. Ids with no known version read "0".
     */
    public ArrayList<String> getImageFileStates() {
        // Starts with one "0" per id. IMAGE_IDS holds each number from 0 to 20 exactly once, so
        // the 21 entries cover every id and no set below is out of range.
        ArrayList<String> states = new ArrayList<>();
        for (int i = 0; i < IMAGE_IDS.length; i++) {
            states.add("0");
        }
        for (int pos = 0; pos < images.size() && pos < IMAGE_IDS.length; pos++) {
            // For example, images ["5", "7"] puts "5" at index 9 and "7" at index 10 (IMAGE_IDS[0]
            // and IMAGE_IDS[1]), and every other index stays "0". Versions past the 21st position
            // are ignored.
            states.set(IMAGE_IDS[pos], images.get(pos));
        }
        return states;
    }

    /**
     * Writes the id-indexed versions back into the position-ordered "Imagenes" list.
     */
    public void setImageFileStates(ArrayList<String> states) {
        // Only positions already present in images are written, so the list never grows, and a
        // version for an id whose position lies past its end is dropped. states needs at least 21
        // entries, because indexes up to 20 are read.
        for (int pos = 0; pos < images.size() && pos < IMAGE_IDS.length; pos++) {
            images.set(pos, states.get(IMAGE_IDS[pos]));
        }
    }

    /**
     * Partner image versions: position i is partner file 90 + i.
     */
    public ArrayList<String> getDrawableFileStates() {
        // The same list object as getPartners, not a copy. The setter replaces it, and toJson then
        // writes the new list as "Patrocinadores".
        return partners;
    }

    public void setDrawableFileStates(ArrayList<String> states) {
        this.partners = states;
    }

    /**
     * Text file versions: position 0 is the translations file.
     */
    public ArrayList<String> getTranslationFileStates() {
        // The same object as getLanguages; a list given to the setter is written as "Idiomas".
        return languages;
    }

    public void setTranslationFileStates(ArrayList<String> states) {
        this.languages = states;
    }

    /**
     * Menu icon versions: position i is icon file 100 + i.
     */
    public ArrayList<String> getMenuFileStates() {
        // The same object as getIcons; a list given to the setter is written as "Iconos".
        return icons;
    }

    public void setMenuFileStates(ArrayList<String> states) {
        this.icons = states;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the JSON text crosses the Parcel, so anything toJson leaves out does not travel.
        dest.writeString(toJson());
    }

    public static final Parcelable.Creator<AppConfig> CREATOR = new Parcelable.Creator<AppConfig>() {
        @Override
        public AppConfig createFromParcel(Parcel in) {
            AppConfig config = new AppConfig();
            try {
                // Loads onto a fresh default object. If the text fails to parse, the defaults (or
                // the keys read before the bad one) are returned instead of an error.
                config.loadFromJson(new JSONObject(in.readString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return config;
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };
}
