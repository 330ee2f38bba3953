package dev.ray.compatguard.analyzer;

import dev.ray.compatguard.config.ConfigManager;
import dev.ray.compatguard.model.CompatStatus;
import dev.ray.compatguard.model.PluginInfo;
import dev.ray.compatguard.util.VersionUtil;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Scores each scanned plugin from the rules in {@code rules.yml}.
 *
 * <p>Every plugin starts at the baseline score; each rule that fires adds its (usually negative)
 * score and its warning. The clamped score then picks the status band:
 * <pre>
 * 90-100 SAFE | 70-89 LIKELY_SAFE | 40-69 REVIEW_NEEDED | 0-39 HIGH_RISK
 * </pre>
 * A disabled plugin is FAILED_DISABLED whatever its score.
 */
public class CompatAnalyzer {

    private static final String RULE_NO_API_VERSION       = "no-api-version";
    private static final String RULE_BELOW_MIN_SAFE_API   = "below-min-safe-api";
    private static final String RULE_BELOW_RECOMMENDED    = "below-recommended-api";
    private static final String RULE_MISSING_DEPENDENCY   = "missing-dependency";
    private static final String RULE_DISABLED             = "disabled";

    private final ConfigManager config;
    private final Logger        log;

    public CompatAnalyzer(ConfigManager config, Logger log) {
        this.config = config;
        this.log    = log;
    }

    /** Sets score, status and warnings on every plugin of one scan. */
    public void analyze(List<PluginInfo> infos) {
        // Dependencies are looked up among the enabled plugins of this same scan, by name without
        // regard to case.
        Set<String> enabled = infos.stream()
                .filter(PluginInfo::isEnabled)
                .map(p -> p.getName().toLowerCase())
                .collect(Collectors.toSet());
        Map<CompatStatus, Integer> counts = new EnumMap<>(CompatStatus.class);
        for (CompatStatus s : CompatStatus.values()) counts.put(s, 0);

        for (PluginInfo p : infos) {
            int score = config.getBaselineScore();
            String api = p.getApiVersion();
            // The api-version rules exclude each other: only the most severe one fires.
            if (api.isBlank()) {
                score += apply(p, RULE_NO_API_VERSION);
            } else if (VersionUtil.compare(api, config.getMinSafeApi()) < 0) {
                score += apply(p, RULE_BELOW_MIN_SAFE_API);
            } else if (VersionUtil.compare(api, config.getRecommendedApi()) < 0) {
                score += apply(p, RULE_BELOW_RECOMMENDED);
            }
            // Fires once however many hard dependencies are missing.
            if (p.getDependencies().stream().anyMatch(d -> !enabled.contains(d.toLowerCase()))) {
                score += apply(p, RULE_MISSING_DEPENDENCY);
            }
            if (!p.isEnabled()) score += apply(p, RULE_DISABLED);

            score = Math.max(0, Math.min(100, score));
            CompatStatus status = !p.isEnabled() ? CompatStatus.FAILED_DISABLED
                    : score >= 90 ? CompatStatus.SAFE
                    : score >= 70 ? CompatStatus.LIKELY_SAFE
                    : score >= 40 ? CompatStatus.REVIEW_NEEDED
                    : CompatStatus.HIGH_RISK;
            p.setScore(score);
            p.setStatus(status);
            counts.merge(status, 1, Integer::sum);

            if (config.getLogVerbosity() > 0) {
                log.info("[Analyzer] " + p.getName() + ": " + score + " " + status
                        + (p.getWarnings().isEmpty() ? "" : " " + p.getWarnings()));
            }
        }

        log.info("[Analyzer] " + counts.entrySet().stream()
                .map(e -> e.getValue() + " " + e.getKey())
                .collect(Collectors.joining(", ")));
    }

    /** Adds the rule's warning, when it has one, and returns its score. */
    private int apply(PluginInfo p, String rule) {
        String warning = config.getRuleWarning(rule);
        if (!warning.isBlank()) p.addWarning(warning);
        return config.getRuleScore(rule);
    }
}
