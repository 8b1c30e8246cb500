// Stands in for the interface Realm's annotation processor generates for com.alretix.core.model.ChatString.
package io.realm;

public interface com_alretix_core_model_ChatStringRealmProxyInterface {
    String realmGet$text();
    void realmSet$text(String value);
}
