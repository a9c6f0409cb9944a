/*
 * Plain holder of the server's version report with a getter and setter per field; installationPath
 * holds where the downloaded package lies.
 */
package rollup.wifiblelockapp.bean;

import java.util.ArrayList;

/**
 * The newest app version as the server reports it, and where its package was downloaded.
 */
public class VersionInfo {
    private String url;
    private String version;
    /** versions that must be updated; null when the server names none */
    private ArrayList<String> vconfig;
    private String companyId;
    private String content;
    private boolean isVersion;
    private String installationPath;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes reach this object; the
     * result may be null.
     */
    public ArrayList<String> getVconfig() {
        return vconfig;
    }

    public void setVconfig(ArrayList<String> vconfig) {
        this.vconfig = vconfig;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * The boolean getter uses the getIsVersion form to pair with setIsVersion.
     */
    public boolean getIsVersion() {
        return isVersion;
    }

    public void setIsVersion(boolean isVersion) {
        this.isVersion = isVersion;
    }

    public String getInstallationPath() {
        return installationPath;
    }

    public void setInstallationPath(String installationPath) {
        this.installationPath = installationPath;
    }
}
