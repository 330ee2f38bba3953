/*
 * Holds one plugin's descriptor metadata together with its compatibility scan results and latest
 * update check. Instances come only from Builder.build(), which hands the builder to the private
 * constructor; metadata is final afterwards. Score, status and warnings stay mutable behind the
 * instance monitor, while the update result is replaced through a volatile field. Readers of the
 * scan fields therefore see a consistent value from any thread, and the update result can be
 * swapped without taking the lock.
 */
package dev.ray.compatguard.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Metadata and compatibility scan results for a single plugin.
 * Score, status and warnings are guarded by the instance lock.
 */
public class PluginInfo {

    // ── Static metadata ────────────────────────────────────────────────────────
    private final String     name;
    private final String     version;
    private final String     mainClass;
    private final String     description;
    private final List<String> authors;
    private final String     website;
    private final String     apiVersion;
    private final List<String> dependencies;
    private final List<String> softDependencies;
    private final boolean    enabled;
    private final File       jarFile;

    // ── Scan results ───────────────────────────────────────────────────────────
    private int          score;
    /**
     * Starts at the builder's REVIEW_NEEDED default; only setStatus changes it afterwards.
     */
    private CompatStatus status;
    private final List<String> warnings;

    // ── Update result (set separately) ─────────────────────────────────────────
    private volatile UpdateResult updateResult;

    private PluginInfo(Builder b) {
        this.name             = b.name;
        this.version          = b.version;
        this.mainClass        = b.mainClass;
        this.description      = b.description;
        // Wrapped read-only so callers of getAuthors cannot modify it; the same applies to both
        // dependency lists below.
        this.authors          = Collections.unmodifiableList(b.authors);
        this.website          = b.website;
        this.apiVersion       = b.apiVersion;
        this.dependencies     = Collections.unmodifiableList(b.dependencies);
        this.softDependencies = Collections.unmodifiableList(b.softDependencies);
        this.enabled          = b.enabled;
        this.jarFile          = b.jarFile;
        this.score            = b.score;
        this.status           = b.status;
        // Copied into a fresh mutable list rather than wrapped, because addWarning appends to it
        // after construction.
        this.warnings         = new ArrayList<>(b.warnings);
        // Every new instance reports NOT_CONFIGURED until setUpdateResult replaces it.
        this.updateResult     = UpdateResult.notConfigured();
    }

    // ── Synchronised setters ───────────────────────────────────────────────────
    public synchronized void setScore(int score)            { this.score = score; }
    public synchronized void setStatus(CompatStatus status) { this.status = status; }
    public synchronized void addWarning(String w)           { this.warnings.add(w); }
    /**
     * Not synchronized: the field is volatile, so a result written by one thread is seen by the
     * next reader without the lock.
     */
    public void setUpdateResult(UpdateResult r)             { this.updateResult = r; }

    // ── Getters ────────────────────────────────────────────────────────────────
    public String      getName()             { return name; }
    public String      getVersion()          { return version; }
    public String      getMainClass()        { return mainClass; }
    public String      getDescription()      { return description; }
    public List<String> getAuthors()         { return authors; }
    public String      getWebsite()          { return website; }
    public String      getApiVersion()       { return apiVersion; }
    public List<String> getDependencies()    { return dependencies; }
    public List<String> getSoftDependencies(){ return softDependencies; }
    public boolean     isEnabled()           { return enabled; }
    public File        getJarFile()          { return jarFile; }
    public synchronized int         getScore()   { return score; }
    public synchronized CompatStatus getStatus() { return status; }
    /**
     * Returns a read-only view backed by the live list, not a snapshot, so warnings added later
     * through addWarning show up in a view already handed out.
     */
    public synchronized List<String> getWarnings() {
        return Collections.unmodifiableList(warnings);
    }
    public UpdateResult getUpdateResult()    { return updateResult; }

    // ── Builder ────────────────────────────────────────────────────────────────
    public static class Builder {
        /**
         * String fields default to empty rather than null, so a plugin whose descriptor omits them
         * still yields an empty string from the getter.
         */
        private String      name           = "";
        private String      version        = "";
        private String      mainClass      = "";
        private String      description    = "";
        private String      website        = "";
        private String      apiVersion     = "";
        private final List<String> authors          = new ArrayList<>();
        private final List<String> dependencies     = new ArrayList<>();
        private final List<String> softDependencies = new ArrayList<>();
        private boolean     enabled        = true;
        /**
         * No default: stays null unless jarFile() is called.
         */
        private File        jarFile;
        /**
         * Score, status and warnings have no builder setters, so every built instance starts at
         * 100, REVIEW_NEEDED and no warnings; scanning adjusts them later through the synchronized
         * setters.
         */
        private int         score          = 100;
        private CompatStatus status        = CompatStatus.REVIEW_NEEDED;
        private final List<String> warnings = new ArrayList<>();

        public Builder name(String v)            { name = v;        return this; }
        public Builder version(String v)         { version = v;     return this; }
        public Builder mainClass(String v)       { mainClass = v;   return this; }
        public Builder description(String v)     { description = v; return this; }
        /**
         * Appends rather than replaces, so calling authors() with ["A"] and then ["B"] gives ["A",
         * "B"]; both dependency setters behave the same way.
         */
        public Builder authors(List<String> v)   { authors.addAll(v);return this; }
        public Builder website(String v)         { website = v;     return this; }
        public Builder apiVersion(String v)      { apiVersion = v;  return this; }
        public Builder dependencies(List<String> v)     { dependencies.addAll(v);     return this; }
        public Builder softDependencies(List<String> v) { softDependencies.addAll(v); return this; }
        public Builder enabled(boolean v)        { enabled = v;     return this; }
        public Builder jarFile(File f)           { jarFile = f;     return this; }

        public PluginInfo build() { return new PluginInfo(this); }
    }
}
