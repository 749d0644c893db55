// Stand-in for Mojang's brigadier ParseResults (not on Maven Central): a parsed command.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;

public final class ParseResults<S> {
    private final CommandContextBuilder<S> context;

    public ParseResults(CommandContextBuilder<S> context) {
        this.context = context;
    }

    public CommandContextBuilder<S> getContext() {
        return context;
    }
}
