package net.beltaza.team;

import net.beltaza.team.lib.SKModule;
import net.beltaza.team.lib.config.ConfigFile;
import net.beltaza.team.lib.economy.EconomyHook;
import net.beltaza.team.lib.platform.Startup;

/**
 * Base class that loads settings.yml, hooks the economy and runs the startup
 * check before handing over to {@link #start()}.
 */
public abstract class TeamBase extends SKModule {

    private ConfigFile config;
    private EconomyHook economy;

    /** Called once at startup. Throw an exception here if the plugin cannot start. */
    protected abstract void start() throws Exception;

    /** Called on shutdown. */
    protected void stop() {
    }

    /**
     * final, so subclasses hook in through start() and stop() instead.
     */
    @Override
    public final void onEnable() {
        // Settings and the economy hook are set up before start(), so start() can use both.
        this.config = new ConfigFile(this, "settings.yml").load(true);
        this.economy = new EconomyHook(this);
        this.economy.hook();
        try {
            start();
            // Only reached when start() returned normally.
            Startup.announce(this);
        } catch (Exception exception) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/lang/*/settings.yml");
            exception.printStackTrace();
            // Any exception from start() turns the plugin off rather than leaving it half started.
            this.disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    /** The module's config (settings.yml). */
    protected ConfigFile config() {
        return this.config;
    }

    /** The economy hook. */
    public EconomyHook economy() {
        return this.economy;
    }
}
