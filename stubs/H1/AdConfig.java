package H1;

/**
 * Stand-in for H1.AdConfig, an unidentified class under a shortened name whose value no caller
 * reads; the builder keeps nothing.
 */
public final class AdConfig {
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder setPrimaryEnabled(boolean enabled) {
            return this;
        }

        public Builder setSecondaryEnabled(boolean enabled) {
            return this;
        }

        public AdConfig build() {
            return new AdConfig();
        }
    }
}
