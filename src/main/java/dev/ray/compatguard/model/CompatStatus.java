package dev.ray.compatguard.model;

/** Overall compatibility verdict for a plugin. */
public enum CompatStatus {
    /**
     * The § sequences are legacy chat colour codes; getColoredLabel appends §r so the colour does
     * not spill into text that follows.
     */
    SAFE("✅ SAFE", "§a"),
    LIKELY_SAFE("🟢 LIKELY SAFE", "§2"),
    REVIEW_NEEDED("⚠ REVIEW NEEDED", "§e"),
    HIGH_RISK("🔴 HIGH RISK", "§c"),
    FAILED_DISABLED("💀 FAILED/DISABLED", "§4");

    private final String label;
    private final String colorCode;

    CompatStatus(String label, String colorCode) {
        this.label = label;
        this.colorCode = colorCode;
    }

    public String getLabel()     { return label; }
    public String getColorCode() { return colorCode; }

    /** Returns label wrapped in its colour code, ready for chat output. */
    public String getColoredLabel() { return colorCode + label + "§r"; }
}
