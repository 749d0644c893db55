// Stand-in for Forge 47's ProjectileImpactEvent: a projectile hits something (cancelable).
package net.minecraftforge.event.entity;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.eventbus.api.Event;

public class ProjectileImpactEvent extends Event {
    private final Projectile projectile;

    /**
     * Carries no hit result, unlike Forge's event.
     */
    public ProjectileImpactEvent(Projectile projectile) {
        this.projectile = projectile;
    }

    public Projectile getProjectile() {
        return projectile;
    }

    @Override
    public boolean isCancelable() {
        return true;
    }
}
