// Stand-in for Forge 47's LivingAttackEvent: a living entity is attacked (cancelable).
package net.minecraftforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraftforge.eventbus.api.Event;

public class LivingAttackEvent extends Event {
    private final DamageSource source;

    public LivingAttackEvent(DamageSource source) {
        this.source = source;
    }

    public DamageSource getSource() {
        return source;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }
}
