/*
 * Maps each of fifteen model classes to its generated proxy class, giving the base
 * RealmProxyMediator one place to get schema info, column info, simple names, new proxy instances,
 * copies, inserts and JSON-built objects. Every dispatching method first settles on a model class.
 * It takes that class either from a Class argument or from the object itself, stepping up from a
 * proxy subclass to its superclass. It then walks the same fixed equals chain and calls the
 * proxy's static method of the same purpose. The only shared state is the fixed class set and the
 * BaseRealm object context, which newInstance fills before building a proxy and clears afterwards.
 * A class outside the fifteen reaches a final branch that throws whatever
 * getMissingProxyClassException returns for it.
 */
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;

import java.util.List;
import java.util.Set;

/**
 * The module annotation marks this mediator as covering exactly the classes listed in
 * MODEL_CLASSES and in the dispatch chains below. Adding a model means adding it to the set and to
 * the schema map, and adding a branch to every chain, kept in the same order. Missing any one of
 * these lets that class reach the throwing else branch in the method that was skipped.
 */
@io.realm.annotations.RealmModule
class AlreTixModuleMediator extends io.realm.internal.RealmProxyMediator {

    /**
     * Built once, when the class is initialised, and never changed afterwards, so getModelClasses
     * can hand out the same instance on every call without copying it.
     */
    private static final java.util.Set<Class<? extends RealmModel>> MODEL_CLASSES;
    static {
        // An initial capacity of 15 becomes a 16-slot table with a resize threshold of 12 at the
        // default load factor of 0.75, so the thirteenth add grows the table once. The result is
        // the same fifteen entries either way.
        java.util.Set<Class<? extends RealmModel>> modelClasses = new java.util.HashSet<Class<? extends RealmModel>>(15);
        modelClasses.add(com.alretix.core.model.DBPair.class);
        modelClasses.add(com.alretix.core.model.DBPairAddDeleteUser.class);
        modelClasses.add(com.alretix.core.model.ContactModel.class);
        modelClasses.add(com.alretix.core.model.ExtensionModel.class);
        modelClasses.add(com.alretix.core.model.DBCounter.class);
        modelClasses.add(com.alretix.core.model.ConversationsCount.class);
        modelClasses.add(com.alretix.core.model.ChatModel.class);
        modelClasses.add(com.alretix.core.model.AlreTixPhoneModel.class);
        modelClasses.add(com.alretix.core.model.ChannelMassiveMessageModel.class);
        modelClasses.add(com.alretix.core.model.ChatMessageModel.class);
        modelClasses.add(com.alretix.core.model.DBTempMessage.class);
        modelClasses.add(com.alretix.core.model.DBPetitionServiceModel.class);
        modelClasses.add(com.alretix.core.model.ChatString.class);
        modelClasses.add(com.alretix.core.model.ChatUserModel.class);
        modelClasses.add(com.alretix.core.model.DBCountry.class);
        // Wrapping the set as unmodifiable means a caller of getModelClasses that tries to add or
        // remove a class gets UnsupportedOperationException, instead of quietly changing the set
        // this mediator reports.
        MODEL_CLASSES = java.util.Collections.unmodifiableSet(modelClasses);
    }

    /**
     * Builds a new map on each call, pairing each model class with the object schema its proxy
     * reports as expected. Callers may keep or change the returned map without affecting later
     * calls. The keys must be the same fifteen classes as MODEL_CLASSES, or the reported schema
     * and the reported class set would disagree.
     */
    @Override
    public java.util.Map<Class<? extends RealmModel>, OsObjectSchemaInfo> getExpectedObjectSchemaInfoMap() {
        // The same sizing as the class set applies: 15 entries overflow the 12-entry threshold of
        // a 16-slot table once, which costs time but leaves the contents unchanged.
        java.util.Map<Class<? extends RealmModel>, OsObjectSchemaInfo> infoMap = new java.util.HashMap<Class<? extends RealmModel>, OsObjectSchemaInfo>(15);
        infoMap.put(com.alretix.core.model.DBPair.class, io.realm.com_alretix_core_model_DBPairRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.DBPairAddDeleteUser.class, io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.ContactModel.class, io.realm.com_alretix_core_model_ContactModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.ExtensionModel.class, io.realm.com_alretix_core_model_ExtensionModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.DBCounter.class, io.realm.com_alretix_core_model_DBCounterRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.ConversationsCount.class, io.realm.com_alretix_core_model_ConversationsCountRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.ChatModel.class, io.realm.com_alretix_core_model_ChatModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.AlreTixPhoneModel.class, io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.ChannelMassiveMessageModel.class, io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.ChatMessageModel.class, io.realm.com_alretix_core_model_ChatMessageModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.DBTempMessage.class, io.realm.com_alretix_core_model_DBTempMessageRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.DBPetitionServiceModel.class, io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.ChatString.class, io.realm.com_alretix_core_model_ChatStringRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.ChatUserModel.class, io.realm.com_alretix_core_model_ChatUserModelRealmProxy.getExpectedObjectSchemaInfo());
        infoMap.put(com.alretix.core.model.DBCountry.class, io.realm.com_alretix_core_model_DBCountryRealmProxy.getExpectedObjectSchemaInfo());
        // The map holds exactly one entry per put above. No duplicate keys are possible, because
        // each line uses a distinct class literal.
        return infoMap;
    }

    /**
     * Hands the shared OsSchemaInfo to the matching proxy's static createColumnInfo, which builds
     * the ColumnInfo for that class. The result comes only from that proxy; this method adds
     * nothing to it.
     */
    @Override
    public ColumnInfo createColumnInfo(Class<? extends RealmModel> clazz, OsSchemaInfo schemaInfo) {
        // checkClass is inherited and runs before any comparison, so whatever it rejects fails
        // here before the chain is reached.
        checkClass(clazz);

        // The equals chain tests the classes in one fixed order, and the first match returns.
        // Because the class literals are distinct, the order changes only the cost, not the
        // result. For example, DBPair matches on the first test, while DBCountry needs all fifteen
        // comparisons.
        if (clazz.equals(com.alretix.core.model.DBPair.class)) {
            return io.realm.com_alretix_core_model_DBPairRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
            return io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
            return io.realm.com_alretix_core_model_ContactModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
            return io.realm.com_alretix_core_model_ExtensionModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
            return io.realm.com_alretix_core_model_DBCounterRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
            return io.realm.com_alretix_core_model_ConversationsCountRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
            return io.realm.com_alretix_core_model_ChatModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
            return io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
            return io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
            return io.realm.com_alretix_core_model_ChatMessageModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
            return io.realm.com_alretix_core_model_DBTempMessageRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
            return io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
            return io.realm.com_alretix_core_model_ChatStringRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
            return io.realm.com_alretix_core_model_ChatUserModelRealmProxy.createColumnInfo(schemaInfo);
        } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
            return io.realm.com_alretix_core_model_DBCountryRealmProxy.createColumnInfo(schemaInfo);
        } else {
            // Reached only when clazz equals none of the fifteen literals, for example a model
            // class that belongs to another module. The exception object comes from the inherited
            // getMissingProxyClassException, and this method throws it.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns a fixed string literal for each model class, not a value computed through
     * Class.getSimpleName. A renamed model class therefore keeps returning its old string here
     * until this literal is edited by hand.
     */
    @Override
    public String getSimpleClassNameImpl(Class<? extends RealmModel> clazz) {
        checkClass(clazz);

        // Each literal matches the unqualified name of the class tested in the same branch. For
        // example, com.alretix.core.model.DBPair yields "DBPair".
        if (clazz.equals(com.alretix.core.model.DBPair.class)) {
            return "DBPair";
        } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
            return "DBPairAddDeleteUser";
        } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
            return "ContactModel";
        } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
            return "ExtensionModel";
        } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
            return "DBCounter";
        } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
            return "ConversationsCount";
        } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
            return "ChatModel";
        } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
            return "AlreTixPhoneModel";
        } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
            return "ChannelMassiveMessageModel";
        } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
            return "ChatMessageModel";
        } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
            return "DBTempMessage";
        } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
            return "DBPetitionServiceModel";
        } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
            return "ChatString";
        } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
            return "ChatUserModel";
        } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
            return "DBCountry";
        } else {
            // An unknown class throws here and never returns null, so callers can rely on a
            // non-null name whenever this method returns.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates an empty proxy object and binds it to an existing row. The binding data does not
     * travel as constructor arguments; it passes through BaseRealm's shared object context, which
     * the proxy constructor reads. The context is filled first, the proxy is then built, and the
     * context is cleared in all cases.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E newInstance(Class<E> clazz, Object baseRealm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
        // The context object is fetched once and reused for both set and clear, so the clear in
        // the finally block works on the same instance that was filled.
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        try {
            // Sets the realm, row, column info, default-value flag and excluded field names before
            // any proxy is constructed. Building the proxy first would let it see whatever the
            // context held before this call. The baseRealm argument is cast to BaseRealm here, so
            // any other argument type fails with ClassCastException before a proxy exists.
            objectContext.set((BaseRealm) baseRealm, row, columnInfo, acceptDefaultValue, excludeFields);
            // The check runs after the context has been set. Even when it throws, the finally
            // block below still clears the context.
            checkClass(clazz);

            // Each branch calls the proxy's no-argument constructor and narrows the result with
            // clazz.cast. This works because each proxy is assignable to the model class it is
            // paired with; if it were not, the cast would throw ClassCastException.
            if (clazz.equals(com.alretix.core.model.DBPair.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_DBPairRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_ContactModelRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_ExtensionModelRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_DBCounterRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_ConversationsCountRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_ChatModelRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_ChatMessageModelRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_DBTempMessageRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_ChatStringRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_ChatUserModelRealmProxy());
            } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
                return clazz.cast(new io.realm.com_alretix_core_model_DBCountryRealmProxy());
            } else {
                throw getMissingProxyClassException(clazz);
            }
        } finally {
            // Runs on every exit, whether a proxy is returned or any exception is thrown. The row
            // and realm stored for this call therefore never carry over to the next newInstance on
            // the same context.
            objectContext.clear();
        }
    }

    /**
     * Returns the shared unmodifiable set built in the static block. Repeated calls return the
     * identical object.
     */
    @Override
    public Set<Class<? extends RealmModel>> getModelClasses() {
        return MODEL_CLASSES;
    }

    /**
     * Copies a standalone object into the realm, or updates a matching one when update is true, by
     * handing it to the proxy of its class. Both the update flag and the cache map go to the proxy
     * unchanged. The cache is owned by the caller, so the same map can be reused across related
     * calls.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E copyOrUpdate(Realm realm, E obj, boolean update, java.util.Map<RealmModel, RealmObjectProxy> cache) {
        // The class comes from the object, not from an argument. A managed object is an instance
        // of a proxy class, and its superclass is the model class, so both a managed DBPair and a
        // plain DBPair resolve to DBPair.class. A plain object's own class is used as it is.
        Class<E> clazz = (Class<E>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        // The cast to the model type is always valid once equals has matched, because clazz was
        // derived from obj itself. The proxy result is narrowed back to E with clazz.cast.
        if (clazz.equals(com.alretix.core.model.DBPair.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBPairRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.DBPair) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.DBPairAddDeleteUser) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ContactModelRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.ContactModel) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ExtensionModelRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.ExtensionModel) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBCounterRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.DBCounter) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ConversationsCountRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.ConversationsCount) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatModelRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.ChatModel) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.AlreTixPhoneModel) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.ChannelMassiveMessageModel) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatMessageModelRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.ChatMessageModel) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBTempMessageRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.DBTempMessage) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.DBPetitionServiceModel) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatStringRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.ChatString) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatUserModelRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.ChatUserModel) obj, update, cache));
        } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBCountryRealmProxy.copyOrUpdate(realm, (com.alretix.core.model.DBCountry) obj, update, cache));
        } else {
            // Reached when the resolved class is not one of the fifteen. For a proxy instance,
            // that means its superclass is some other class.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a single object through its proxy's static insert. The cache map of model to Long is
     * owned by the caller and passed through unchanged, so a caller that shares one map across
     * several insert calls gives the proxies one common lookup.
     */
    @Override
    public void insert(Realm realm, RealmModel object, java.util.Map<RealmModel, Long> cache) {
        // Uses the same superclass step as copyOrUpdate. A proxy instance is treated as its model
        // class, and a plain instance as its own class.
        Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

        if (clazz.equals(com.alretix.core.model.DBPair.class)) {
            io.realm.com_alretix_core_model_DBPairRealmProxy.insert(realm, (com.alretix.core.model.DBPair) object, cache);
        } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
            io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy.insert(realm, (com.alretix.core.model.DBPairAddDeleteUser) object, cache);
        } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
            io.realm.com_alretix_core_model_ContactModelRealmProxy.insert(realm, (com.alretix.core.model.ContactModel) object, cache);
        } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
            io.realm.com_alretix_core_model_ExtensionModelRealmProxy.insert(realm, (com.alretix.core.model.ExtensionModel) object, cache);
        } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
            io.realm.com_alretix_core_model_DBCounterRealmProxy.insert(realm, (com.alretix.core.model.DBCounter) object, cache);
        } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
            io.realm.com_alretix_core_model_ConversationsCountRealmProxy.insert(realm, (com.alretix.core.model.ConversationsCount) object, cache);
        } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
            io.realm.com_alretix_core_model_ChatModelRealmProxy.insert(realm, (com.alretix.core.model.ChatModel) object, cache);
        } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
            io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy.insert(realm, (com.alretix.core.model.AlreTixPhoneModel) object, cache);
        } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
            io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy.insert(realm, (com.alretix.core.model.ChannelMassiveMessageModel) object, cache);
        } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
            io.realm.com_alretix_core_model_ChatMessageModelRealmProxy.insert(realm, (com.alretix.core.model.ChatMessageModel) object, cache);
        } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
            io.realm.com_alretix_core_model_DBTempMessageRealmProxy.insert(realm, (com.alretix.core.model.DBTempMessage) object, cache);
        } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
            io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy.insert(realm, (com.alretix.core.model.DBPetitionServiceModel) object, cache);
        } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
            io.realm.com_alretix_core_model_ChatStringRealmProxy.insert(realm, (com.alretix.core.model.ChatString) object, cache);
        } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
            io.realm.com_alretix_core_model_ChatUserModelRealmProxy.insert(realm, (com.alretix.core.model.ChatUserModel) object, cache);
        } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
            io.realm.com_alretix_core_model_DBCountryRealmProxy.insert(realm, (com.alretix.core.model.DBCountry) object, cache);
        } else {
            // An object whose resolved class is unknown throws before any proxy method runs, so
            // nothing is inserted for it here.
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Inserts a whole collection, assuming all of its elements share the class of the first one.
     * The first element goes through the single-object insert of its proxy. The iterator, now
     * positioned after that element, is then handed to the same proxy's bulk insert, together with
     * the same cache. For example, with [a, b, c] all DBPair, a is inserted alone, and b and c are
     * inserted through the iterator.
     */
    @Override
    public void insert(Realm realm, java.util.Collection<? extends RealmModel> objects) {
        java.util.Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // A single cache is created for the whole call, sized to the collection, and shared by the
        // first insert and by the bulk insert that follows. It is local, so nothing survives past
        // this call.
        java.util.Map<RealmModel, Long> cache = new java.util.HashMap<RealmModel, Long>(objects.size());
        // An empty collection skips everything and returns without touching the realm. Only the
        // empty cache has been allocated at that point.
        if (iterator.hasNext()) {
            // This is the only next() call in this method. After it, the iterator still holds
            // every remaining element, and those are passed on in their original order.
            object = iterator.next();
            // The class of the first element alone selects the proxy for the bulk step below.
            // Later elements are not examined here, so their types are left to the proxy's own
            // insert.
            Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            // The first element must be inserted here, separately. It has already been consumed
            // from the iterator, so the bulk call below never sees it.
            if (clazz.equals(com.alretix.core.model.DBPair.class)) {
                io.realm.com_alretix_core_model_DBPairRealmProxy.insert(realm, (com.alretix.core.model.DBPair) object, cache);
            } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
                io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy.insert(realm, (com.alretix.core.model.DBPairAddDeleteUser) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
                io.realm.com_alretix_core_model_ContactModelRealmProxy.insert(realm, (com.alretix.core.model.ContactModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
                io.realm.com_alretix_core_model_ExtensionModelRealmProxy.insert(realm, (com.alretix.core.model.ExtensionModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
                io.realm.com_alretix_core_model_DBCounterRealmProxy.insert(realm, (com.alretix.core.model.DBCounter) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
                io.realm.com_alretix_core_model_ConversationsCountRealmProxy.insert(realm, (com.alretix.core.model.ConversationsCount) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
                io.realm.com_alretix_core_model_ChatModelRealmProxy.insert(realm, (com.alretix.core.model.ChatModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
                io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy.insert(realm, (com.alretix.core.model.AlreTixPhoneModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
                io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy.insert(realm, (com.alretix.core.model.ChannelMassiveMessageModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
                io.realm.com_alretix_core_model_ChatMessageModelRealmProxy.insert(realm, (com.alretix.core.model.ChatMessageModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
                io.realm.com_alretix_core_model_DBTempMessageRealmProxy.insert(realm, (com.alretix.core.model.DBTempMessage) object, cache);
            } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
                io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy.insert(realm, (com.alretix.core.model.DBPetitionServiceModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
                io.realm.com_alretix_core_model_ChatStringRealmProxy.insert(realm, (com.alretix.core.model.ChatString) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
                io.realm.com_alretix_core_model_ChatUserModelRealmProxy.insert(realm, (com.alretix.core.model.ChatUserModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
                io.realm.com_alretix_core_model_DBCountryRealmProxy.insert(realm, (com.alretix.core.model.DBCountry) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // With a single-element collection, hasNext is false and the bulk call is skipped. The
            // first insert alone then covers the whole collection.
            if (iterator.hasNext()) {
                // The same clazz chosen from the first element selects the proxy. This chain must
                // list the same classes as the one above it; otherwise a class that matched above
                // could hit the throw here after its first element had already been inserted.
                if (clazz.equals(com.alretix.core.model.DBPair.class)) {
                    io.realm.com_alretix_core_model_DBPairRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
                    io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
                    io.realm.com_alretix_core_model_ContactModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
                    io.realm.com_alretix_core_model_ExtensionModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
                    io.realm.com_alretix_core_model_DBCounterRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
                    io.realm.com_alretix_core_model_ConversationsCountRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
                    io.realm.com_alretix_core_model_ChatModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
                    io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
                    io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
                    io.realm.com_alretix_core_model_ChatMessageModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
                    io.realm.com_alretix_core_model_DBTempMessageRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
                    io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
                    io.realm.com_alretix_core_model_ChatStringRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
                    io.realm.com_alretix_core_model_ChatUserModelRealmProxy.insert(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
                    io.realm.com_alretix_core_model_DBCountryRealmProxy.insert(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Works like the single-object insert, but calls each proxy's insertOrUpdate, so the proxy
     * decides whether to write a new row or update an existing one. The caller's cache is passed
     * through unchanged.
     */
    @Override
    public void insertOrUpdate(Realm realm, RealmModel obj, java.util.Map<RealmModel, Long> cache) {
        // Applies the same class resolution as insert and copyOrUpdate. A proxy instance resolves
        // to the model class that is its superclass.
        Class<RealmModel> clazz = (Class<RealmModel>) ((obj instanceof RealmObjectProxy) ? obj.getClass().getSuperclass() : obj.getClass());

        if (clazz.equals(com.alretix.core.model.DBPair.class)) {
            io.realm.com_alretix_core_model_DBPairRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.DBPair) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
            io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.DBPairAddDeleteUser) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
            io.realm.com_alretix_core_model_ContactModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ContactModel) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
            io.realm.com_alretix_core_model_ExtensionModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ExtensionModel) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
            io.realm.com_alretix_core_model_DBCounterRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.DBCounter) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
            io.realm.com_alretix_core_model_ConversationsCountRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ConversationsCount) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
            io.realm.com_alretix_core_model_ChatModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ChatModel) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
            io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.AlreTixPhoneModel) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
            io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ChannelMassiveMessageModel) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
            io.realm.com_alretix_core_model_ChatMessageModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ChatMessageModel) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
            io.realm.com_alretix_core_model_DBTempMessageRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.DBTempMessage) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
            io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.DBPetitionServiceModel) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
            io.realm.com_alretix_core_model_ChatStringRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ChatString) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
            io.realm.com_alretix_core_model_ChatUserModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ChatUserModel) obj, cache);
        } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
            io.realm.com_alretix_core_model_DBCountryRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.DBCountry) obj, cache);
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Mirrors the collection insert, using the insertOrUpdate entry points. The first element's
     * class picks the proxy, that element is written on its own, and the rest of the iterator goes
     * to the proxy's bulk insertOrUpdate with the shared cache.
     */
    @Override
    public void insertOrUpdate(Realm realm, java.util.Collection<? extends RealmModel> objects) {
        java.util.Iterator<? extends RealmModel> iterator = objects.iterator();
        RealmModel object = null;
        // The cache is local to this call and is shared between the first element and the bulk
        // remainder, so both steps see what the other recorded.
        java.util.Map<RealmModel, Long> cache = new java.util.HashMap<RealmModel, Long>(objects.size());
        // An empty collection performs no writes and raises no exception.
        if (iterator.hasNext()) {
            object = iterator.next();
            Class<RealmModel> clazz = (Class<RealmModel>) ((object instanceof RealmObjectProxy) ? object.getClass().getSuperclass() : object.getClass());

            if (clazz.equals(com.alretix.core.model.DBPair.class)) {
                io.realm.com_alretix_core_model_DBPairRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.DBPair) object, cache);
            } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
                io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.DBPairAddDeleteUser) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
                io.realm.com_alretix_core_model_ContactModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ContactModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
                io.realm.com_alretix_core_model_ExtensionModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ExtensionModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
                io.realm.com_alretix_core_model_DBCounterRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.DBCounter) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
                io.realm.com_alretix_core_model_ConversationsCountRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ConversationsCount) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
                io.realm.com_alretix_core_model_ChatModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ChatModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
                io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.AlreTixPhoneModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
                io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ChannelMassiveMessageModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
                io.realm.com_alretix_core_model_ChatMessageModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ChatMessageModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
                io.realm.com_alretix_core_model_DBTempMessageRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.DBTempMessage) object, cache);
            } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
                io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.DBPetitionServiceModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
                io.realm.com_alretix_core_model_ChatStringRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ChatString) object, cache);
            } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
                io.realm.com_alretix_core_model_ChatUserModelRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.ChatUserModel) object, cache);
            } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
                io.realm.com_alretix_core_model_DBCountryRealmProxy.insertOrUpdate(realm, (com.alretix.core.model.DBCountry) object, cache);
            } else {
                throw getMissingProxyClassException(clazz);
            }
            // Only runs when at least two elements were supplied, since one element has already
            // been consumed. The remaining elements are assumed to be of the first element's
            // class.
            if (iterator.hasNext()) {
                if (clazz.equals(com.alretix.core.model.DBPair.class)) {
                    io.realm.com_alretix_core_model_DBPairRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
                    io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
                    io.realm.com_alretix_core_model_ContactModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
                    io.realm.com_alretix_core_model_ExtensionModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
                    io.realm.com_alretix_core_model_DBCounterRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
                    io.realm.com_alretix_core_model_ConversationsCountRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
                    io.realm.com_alretix_core_model_ChatModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
                    io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
                    io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
                    io.realm.com_alretix_core_model_ChatMessageModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
                    io.realm.com_alretix_core_model_DBTempMessageRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
                    io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
                    io.realm.com_alretix_core_model_ChatStringRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
                    io.realm.com_alretix_core_model_ChatUserModelRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
                    io.realm.com_alretix_core_model_DBCountryRealmProxy.insertOrUpdate(realm, iterator, cache);
                } else {
                    throw getMissingProxyClassException(clazz);
                }
            }
        }
    }

    /**
     * Builds or updates an object from an org.json JSONObject by delegating to the proxy of the
     * requested class. The update flag goes through unchanged. A JSONException raised by the proxy
     * propagates to the caller, and this method does not catch it.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, org.json.JSONObject json, boolean update)
        throws org.json.JSONException {
        // Validation uses the Class argument rather than the JSON contents, so the class must be
        // named explicitly. Nothing in the JSON can select a different model.
        checkClass(clazz);

        if (clazz.equals(com.alretix.core.model.DBPair.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBPairRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ContactModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ExtensionModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBCounterRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ConversationsCountRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatMessageModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBTempMessageRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatStringRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatUserModelRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBCountryRealmProxy.createOrUpdateUsingJsonObject(realm, json, update));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Creates an object by reading from an Android JsonReader through the proxy of the requested
     * class. This path always creates an object and takes no update flag. An IOException from
     * reading propagates unchanged, and the reader's position after a failure depends on the
     * proxy.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createUsingJsonStream(Class<E> clazz, Realm realm, android.util.JsonReader reader)
        throws java.io.IOException {
        // As with the JSONObject path, the Class argument alone selects the proxy, after the
        // inherited checkClass has passed.
        checkClass(clazz);

        if (clazz.equals(com.alretix.core.model.DBPair.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBPairRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ContactModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ExtensionModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBCounterRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ConversationsCountRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatMessageModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBTempMessageRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatStringRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatUserModelRealmProxy.createUsingJsonStream(realm, reader));
        } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBCountryRealmProxy.createUsingJsonStream(realm, reader));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Produces an unmanaged copy of a managed object, limited to maxDepth levels of linked
     * objects, through the proxy of its class. The caller's cache map, of model to CacheData, is
     * passed to the proxy so that objects already copied can be looked up there.
     */
    @SuppressWarnings("cast")
    @Override
    public <E extends RealmModel> E createDetachedCopy(E realmObject, int maxDepth, java.util.Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Unlike copyOrUpdate, this always steps to the superclass without an instanceof check. It
        // therefore expects a proxy instance, whose superclass is the model class. A plain model
        // instance would resolve to its own superclass and could reach the throwing else branch.
        Class<E> clazz = (Class<E>) realmObject.getClass().getSuperclass();

        if (clazz.equals(com.alretix.core.model.DBPair.class)) {
            // The literal 0 passed before maxDepth is the depth at which copying starts. This call
            // copies the top object at depth 0, and the proxy follows links from there up to
            // maxDepth.
            return clazz.cast(io.realm.com_alretix_core_model_DBPairRealmProxy.createDetachedCopy((com.alretix.core.model.DBPair) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.DBPairAddDeleteUser.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBPairAddDeleteUserRealmProxy.createDetachedCopy((com.alretix.core.model.DBPairAddDeleteUser) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.ContactModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ContactModelRealmProxy.createDetachedCopy((com.alretix.core.model.ContactModel) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.ExtensionModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ExtensionModelRealmProxy.createDetachedCopy((com.alretix.core.model.ExtensionModel) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.DBCounter.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBCounterRealmProxy.createDetachedCopy((com.alretix.core.model.DBCounter) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.ConversationsCount.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ConversationsCountRealmProxy.createDetachedCopy((com.alretix.core.model.ConversationsCount) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.ChatModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatModelRealmProxy.createDetachedCopy((com.alretix.core.model.ChatModel) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.AlreTixPhoneModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_AlreTixPhoneModelRealmProxy.createDetachedCopy((com.alretix.core.model.AlreTixPhoneModel) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.ChannelMassiveMessageModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChannelMassiveMessageModelRealmProxy.createDetachedCopy((com.alretix.core.model.ChannelMassiveMessageModel) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.ChatMessageModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatMessageModelRealmProxy.createDetachedCopy((com.alretix.core.model.ChatMessageModel) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.DBTempMessage.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBTempMessageRealmProxy.createDetachedCopy((com.alretix.core.model.DBTempMessage) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.DBPetitionServiceModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBPetitionServiceModelRealmProxy.createDetachedCopy((com.alretix.core.model.DBPetitionServiceModel) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.ChatString.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatStringRealmProxy.createDetachedCopy((com.alretix.core.model.ChatString) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.ChatUserModel.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_ChatUserModelRealmProxy.createDetachedCopy((com.alretix.core.model.ChatUserModel) realmObject, 0, maxDepth, cache));
        } else if (clazz.equals(com.alretix.core.model.DBCountry.class)) {
            return clazz.cast(io.realm.com_alretix_core_model_DBCountryRealmProxy.createDetachedCopy((com.alretix.core.model.DBCountry) realmObject, 0, maxDepth, cache));
        } else {
            throw getMissingProxyClassException(clazz);
        }
    }

    /**
     * Returns the constant true; no field or argument affects the result.
     */
    @Override
    public boolean transformerApplied() {
        return true;
    }
}
