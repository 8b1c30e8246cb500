/*
 * Defines the Realm module that lists the fifteen model classes making up this local database
 * schema. A Realm configured with this module can hold only these classes, so a new model must be
 * added to the list before Realm will accept it. The class is package-private, so only code in
 * this package can reference it.
 */
package com.alretix.core.model.realm;

import com.alretix.core.model.ChannelMassiveMessageModel;
import com.alretix.core.model.ChatMessageModel;
import com.alretix.core.model.ChatModel;
import com.alretix.core.model.ChatString;
import com.alretix.core.model.ChatUserModel;
import com.alretix.core.model.ContactModel;
import com.alretix.core.model.ConversationsCount;
import com.alretix.core.model.DBCounter;
import com.alretix.core.model.DBCountry;
import com.alretix.core.model.DBPair;
import com.alretix.core.model.DBPairAddDeleteUser;
import com.alretix.core.model.DBPetitionServiceModel;
import com.alretix.core.model.DBTempMessage;
import com.alretix.core.model.ExtensionModel;
import com.alretix.core.model.AlreTixPhoneModel;

import io.realm.annotations.RealmModule;

@RealmModule(classes = {ChatModel.class,
        ConversationsCount.class,
        ChatMessageModel.class,
        ChatUserModel.class,
        ContactModel.class,
        ExtensionModel.class,
        AlreTixPhoneModel.class,
        ChatString.class,
        DBCountry.class,
        DBPairAddDeleteUser.class,
        DBCounter.class,
        DBTempMessage.class,
        ChannelMassiveMessageModel.class,
        DBPair.class,
        DBPetitionServiceModel.class})
class AlreTixModule {

	// These table names equal the models' simple class names because Realm names each table after
	// its class by default, so renaming one of these models means changing its constant too.
	public static final String TABLE_CHAT_MODEL = "ChatModel";
    public static final String TABLE_CHAT_USER_MODEL = "ChatUserModel";
    public static final String TABLE_PAIR_ADD_DELETE_USER_MODEL = "DBPairAddDeleteUser";
    public static final String TABLE_DB_COUNTER = "DBCounter";

}
