/*
 * Plain user profile whose fields all default to empty strings or 0, with toUserModel converting
 * it into a ChatUserModel for chat use.
 */
package com.alretix.core.model;

public class UserModel {
    public String userId = "";
    public String userItyId = "";
    public String sessionKey = "";
    public String firstName = "";
    public String lastName = "";
    public long idMotherAccount = 0L;
    public String motherAccount = "";
    public String extension = "";
    public String phoneNumber = "";
    public String photo = "";
    public String mediumPhoto = "";
    public String thumbnailPhoto = "";
    public String idLanguage = "";
    public String email = "";
    public String prefix = "";
    public String notificationSound = "";
    public String ock = "";
    public String pinSip = "";
    public String website = "";
    public String linkedIn = "";
    public String instagram = "";

    public ChatUserModel toUserModel() {
        final ChatUserModel user = new ChatUserModel();
        user.setId(this.userId);
        // Joins first and last name with one space, e.g. "A" and "B" give "A B"; empty parts still
        // leave the space.
        user.setName(this.firstName + " " + this.lastName);
        // extension must hold a decimal number: Long.parseLong throws NumberFormatException on the
        // default empty string or on non-digit text.
        user.setExtension(Long.parseLong(this.extension));
        user.setPhoneNumber(this.phoneNumber);
        user.setPhotoUrl(this.photo);
        user.realmSet$mediumPhoto(this.mediumPhoto);
        user.realmSet$thumbnailPhoto(this.thumbnailPhoto);
        user.realmSet$prefix(this.prefix);
        return user;
    }
}
