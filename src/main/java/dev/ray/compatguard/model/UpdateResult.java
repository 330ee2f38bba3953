package dev.ray.compatguard.model;

/**
 * Immutable result of checking a plugin for updates.
 *
 * <p>Use the static factory methods or {@link #builder(Status)} to construct instances.
 */
public class UpdateResult {

    /** High-level outcome of an update check. */
    public enum Status {
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        NOT_CONFIGURED,
        ERROR,
        PENDING
    }

    private final Status status;
    private final String currentVersion;
    private final String latestVersion;
    private final String downloadUrl;
    /** Identifies the checker that produced this result. */
    private final String sourceType;
    private final String errorMessage;
    /** Epoch-millis timestamp recorded at construction time. */
    private final long checkedAt;

    // ── Private canonical constructor ─────────────────────────────────────────

    private UpdateResult(Builder b) {
        this.status         = b.status;
        this.currentVersion = b.currentVersion;
        this.latestVersion  = b.latestVersion;
        this.downloadUrl    = b.downloadUrl;
        this.sourceType     = b.sourceType;
        this.errorMessage   = b.errorMessage;
        // The timestamp is taken when build() runs, not when the builder was created.
        this.checkedAt      = System.currentTimeMillis();
    }

    // ── Static factory methods ────────────────────────────────────────────────

    public static UpdateResult notConfigured() {
        return new Builder(Status.NOT_CONFIGURED).build();
    }

    public static UpdateResult pending() {
        return new Builder(Status.PENDING).build();
    }

    public static UpdateResult error(String message) {
        return new Builder(Status.ERROR).errorMessage(message).build();
    }

    public static Builder builder(Status status) {
        return new Builder(status);
    }

    // ── Getters ───────────────────────────────────────────────────────────────

    public Status getStatus()          { return status; }
    public String getCurrentVersion()  { return currentVersion; }
    public String getLatestVersion()   { return latestVersion; }
    public String getDownloadUrl()     { return downloadUrl; }
    public String getSourceType()     { return sourceType; }
    public String getErrorMessage()    { return errorMessage; }
    public long   getCheckedAt()       { return checkedAt; }

    // ── Query helpers ─────────────────────────────────────────────────────────

    /** True when an update is available AND a download URL is present. */
    public boolean isDownloadable() {
        // A blank URL counts as absent, so an update with an empty link is reported but not marked
        // downloadable.
        return status == Status.UPDATE_AVAILABLE && downloadUrl != null && !downloadUrl.isBlank();
    }

    /**
     * Returns a short colour-coded summary line suitable for console output.
     */
    public String getSummaryLine() {
        // The switch covers every Status constant, so adding one without a case here fails to
        // compile.
        return switch (status) {
            case UP_TO_DATE       -> "§aUp to date (" + currentVersion + ")";
            case UPDATE_AVAILABLE -> {
                String dl = isDownloadable() ? " §8[downloadable]" : "";
                yield "§eUpdate available: " + currentVersion + " → §a" + latestVersion + dl;
            }
            case NOT_CONFIGURED -> "§7No update source configured";
            // A null error message prints as "unknown"; an empty one prints nothing after the
            // prefix.
            case ERROR          -> "§cError: " + (errorMessage != null ? errorMessage : "unknown");
            case PENDING        -> "§7Checking…";
        };
    }

    // ── Builder ───────────────────────────────────────────────────────────────

    /**
     * Fluent builder for {@link UpdateResult}.
     * Obtain an instance via {@link UpdateResult#builder(Status)}.
     */
    public static class Builder {
        private final Status status;
        private String currentVersion;
        private String latestVersion;
        private String downloadUrl;
        private String sourceType;
        private String errorMessage;

        /**
         * Private so instances come only from builder(Status) or the factories; status is fixed
         * once chosen.
         */
        private Builder(Status status) {
            this.status = status;
        }

        public Builder currentVersion(String v)  { this.currentVersion = v; return this; }
        public Builder latestVersion(String v)   { this.latestVersion  = v; return this; }
        public Builder downloadUrl(String u)     { this.downloadUrl    = u; return this; }
        public Builder sourceType(String t)      { this.sourceType     = t; return this; }
        public Builder errorMessage(String m)    { this.errorMessage   = m; return this; }

        public UpdateResult build() { return new UpdateResult(this); }
    }
}
