/*
 * Eagerly created singleton that maps provider names to providers in two separate tables, one of
 * LegacyFormProvider and one of AbstractFormProvider. Delegates are wrapped in DelegateProvider
 * and go into the legacy table. Names are uppercased on both registration and lookup, so matching
 * ignores case. A lookup that finds nothing yields the default for that table.
 */
package com.lorvetec.common.f.provider;

import com.lorvetec.common.model.DynamicValueSaver;

import java.util.HashMap;

public class FormProviderRegistry {
    /**
     * Created when the class loads and never reassigned, so getInstance never returns null.
     */
    private static FormProviderRegistry instance = new FormProviderRegistry();
    private AbstractFormProvider defaultFormProvider;
    private LegacyFormProvider defaultLegacyProvider;
    private FormHandler handler;
    private DynamicValueSaver settings;

    /**
     * A null name stays null and becomes HashMap's null key.
     */
    private HashMap<String, LegacyFormProvider> legacyProviders = new HashMap<>();
    private HashMap<String, AbstractFormProvider> formProviders = new HashMap<>();

    private FormProviderRegistry() {
    }

    public static FormProviderRegistry getInstance() {
        return instance;
    }

    public AbstractFormProvider getDefaultFormProvider() {
        return defaultFormProvider;
    }

    public void setDefaultFormProvider(AbstractFormProvider defaultFormProvider) {
        this.defaultFormProvider = defaultFormProvider;
    }

    public LegacyFormProvider getLegacyProvider(String providerName) {
        if (providerName != null) {
            // For example, "survey" and "Survey" both become "SURVEY" and find the same entry.
            providerName = providerName.toUpperCase();
        }
        LegacyFormProvider temp = legacyProviders.get(providerName);
        // The default is returned both for an unknown name and for a name mapped to null.
        return temp == null ? defaultLegacyProvider : temp;
    }

    public AbstractFormProvider getFormProvider(String providerName) {
        if (providerName != null) {
            providerName = providerName.toUpperCase();
        }
        AbstractFormProvider temp = formProviders.get(providerName);
        return temp == null ? defaultFormProvider : temp;
    }

    public FormHandler getHandler() {
        return handler;
    }

    @Deprecated
    public void registerDelegate(String providerName, FormDelegate delegate) {
        if (providerName != null) {
            providerName = providerName.toUpperCase();
        }

        // A null delegate is ignored and leaves any earlier entry for the name; otherwise a new
        // wrapper replaces that entry.
        if (delegate != null) {
            legacyProviders.put(providerName, new DelegateProvider(delegate));
        }
    }

    public void registerLegacyProvider(String providerName, LegacyFormProvider provider) {
        if (providerName != null) {
            providerName = providerName.toUpperCase();
        }

        // A null provider is stored as well, and later lookups of that name then return the
        // default.
        legacyProviders.put(providerName, provider);
    }


    public DynamicValueSaver getSettings() {
        return settings;
    }

    /** The provider registered for the name as a FormDelegate; unknown names get the default one. */
    public FormDelegate getDelegate(String providerName) {
        // For a name registered through registerDelegate, this returns the DelegateProvider
        // wrapper, not the delegate that was passed in.
        return getLegacyProvider(providerName);
    }
}
