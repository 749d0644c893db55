// Stand-in for Mojang's brigadier CommandContextBuilder (not on Maven Central): holds the source.
package com.mojang.brigadier.context;

public final class CommandContextBuilder<S> {
    private final S source;

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
