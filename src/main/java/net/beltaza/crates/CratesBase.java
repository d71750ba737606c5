/*
 * Runs the shared enable and disable steps for the crate modules. onEnable loads settings.yml,
 * creates and hooks the economy, then calls the subclass start(). Startup.melde runs only when
 * start returns normally. If start throws, the error is logged with a pointer to settings.yml and
 * the module disables itself. onDisable only calls stop(), which does nothing unless a subclass
 * overrides it.
 */
package net.beltaza.crates;

import net.beltaza.crates.lib.SKModule;
import net.beltaza.crates.lib.config.ConfigFile;
import net.beltaza.crates.lib.economy.EconomyHook;
import net.beltaza.crates.lib.platform.Startup;

/**
 * Gemeinsamer Lebenszyklus der Crate-Module.
 */
public abstract class CratesBase extends SKModule {

    private ConfigFile config;
    private EconomyHook economy;

    /** Wird nach dem Laden der settings.yml und dem Einhaken der Wirtschaft aufgerufen. */
    protected abstract void start() throws Exception;

    protected void stop() {
    }

    @Override
    public final void onEnable() {
        this.config = new ConfigFile(this, "settings.yml").load(true);
        this.economy = new EconomyHook(this);
        economy.hook();

        // Only start and the startup report are inside the try, so a failure while loading the
        // config or hooking the economy is not caught here.
        try {
            start();
            Startup.melde(this);
        } catch (Exception error) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
            error.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    /**
     * Both getters return null until onEnable has assigned the fields.
     */
    protected ConfigFile config() {
        return config;
    }

    protected EconomyHook economy() {
        return economy;
    }
}
