// Stands in for the app's account backend: countries, PIN, register, login, balance, SMS, forwarding, referral codes.
package com.alretix.stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import static com.alretix.stub.server.BackendServer.ApiError;
import static com.alretix.stub.server.BackendServer.require;
import static com.alretix.stub.server.BackendServer.str;

/** POST /ity/<method>: the body is keyed by the LogicNetwork parameter names; data is the payload. */
class ItyApi {

    static final double SMS_PRICE = 0.05, MIN_CALL_BALANCE = 0.05, REFERRAL_AWARD = 1.0;

    private final Store store;
    private final JsonArray countries;
    private final Random random = new Random();

    ItyApi(BackendServer server) {
        this.store = server.store;
        InputStream resource = ItyApi.class.getResourceAsStream("countries.json");
        // the class path first, else the source tree when started from the project root
        try (InputStream in = resource != null ? resource : java.nio.file.Files.newInputStream(java.nio.file.Paths.get("stubs/server/com/alretix/stub/server/countries.json"))) {
            countries = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** resultado of the current answer: "1" unless the method sets another code. */
    private String resultado;

    JsonObject handle(String method, JsonObject b) {
        resultado = "1";
        JsonElement data = data(method, b);
        JsonObject out = new JsonObject();
        out.addProperty("resultado", resultado);
        out.addProperty("mensaje", "");
        out.add("data", data);
        return out;
    }

    private JsonElement data(String method, JsonObject b) {
        switch (method) {
            case "getCountries":
                return countries.deepCopy();
            case "isPhoneValidateIty": {
                String prefix = Store.digits(str(b, "prefix")), phone = Store.digits(str(b, "phone"));
                if (phone.isEmpty()) throw new ApiError("Missing phone");
                JsonObject out = new JsonObject();
                if (store.byPhone(prefix, phone) != null) {
                    resultado = "2";
                    out.addProperty("pin", "");
                } else {
                    String pin = String.format("%04d", random.nextInt(10000));
                    store.pins.put(prefix + phone, pin);
                    store.record("sms", prefix + phone, "Your verification PIN is " + pin);
                    out.addProperty("pin", pin);
                }
                return out;
            }
            case "sendSmsVerification": {
                String phone = Store.digits(require(b, "phone"));
                store.record("sms", phone, "Your verification PIN is " + require(b, "pin"));
                return JsonNull.INSTANCE;
            }
            case "sendEmailVerification":
                store.record("mail", require(b, "email"), "Your verification PIN is " + require(b, "pin"));
                return JsonNull.INSTANCE;
            case "startCallRegistration":
                store.record("call", Store.digits(str(b, "phone")), "Your verification PIN is " + str(b, "pin"));
                return JsonNull.INSTANCE;
            case "sendEmailSupportIty":
                store.record("mail", "support", "Registration help for " + str(b, "username") + " phone " + str(b, "phone") + " e-mail " + str(b, "email"));
                return JsonNull.INSTANCE;
            case "registerUser": {
                JsonObject out = new JsonObject();
                out.addProperty("extension", register(b));
                return out;
            }
            case "loginIty": {
                Store.User u = store.usersByExtension.get(require(b, "extension"));
                if (u == null || !u.passwordHash.equalsIgnoreCase(str(b, "password")))
                    throw new ApiError("Wrong extension or password");
                if (!str(b, "languageId").isEmpty()) u.languageId = str(b, "languageId");
                u.ock = UUID.randomUUID().toString().replace("-", "");
                return userJson(u);
            }
            case "logoutIty": {
                Store.User u = store.byOck(str(b, "extension"), str(b, "ock"));
                if (u == null) throw new ApiError("Invalid credential");
                u.ock = null;
                return JsonNull.INSTANCE;
            }
            case "updateItyUserInfo": {
                Store.User u = store.byOck(str(b, "extension"), str(b, "ock"));
                if (u == null) throw new ApiError("Invalid credential");
                if (!str(b, "name").isEmpty()) u.firstName = str(b, "name");
                u.lastName = str(b, "lastName");
                u.email = str(b, "email");
                if (!str(b, "languageId").isEmpty()) u.languageId = str(b, "languageId");
                if (!str(b, "countryId").isEmpty()) {
                    JsonObject c = country(str(b, "countryId"));
                    u.countryId = str(b, "countryId");
                    u.prefix = str(c, "ID_Prefijo");
                }
                if (!Store.digits(str(b, "phone")).isEmpty()) u.phone = Store.digits(str(b, "phone"));
                return JsonNull.INSTANCE;
            }
            case "sendPasswordBySms": {
                Store.User u = store.byPhone(str(b, "prefix"), str(b, "phone"));
                if (u == null) throw new ApiError("No account for that phone");
                store.record("sms", u.prefix + u.phone, "Extension " + u.extension + ", new password " + resetPassword(u));
                return JsonNull.INSTANCE;
            }
            case "sendPasswordByMail": {
                Store.User u = store.byEmail(str(b, "email"));
                if (u == null) throw new ApiError("No account for that e-mail");
                String password = resetPassword(u);
                if (BackendServer.bool(b, "sendByMail")) store.record("mail", u.email, "Extension " + u.extension + ", new password " + password);
                else store.record("sms", u.prefix + u.phone, "Extension " + u.extension + ", new password " + password);
                return JsonNull.INSTANCE;
            }
            case "changePassword": {
                Store.User u = byUser(b);
                if (!u.passwordHash.equalsIgnoreCase(str(b, "passwordOld"))) throw new ApiError("The current password is wrong");
                String fresh = require(b, "passwordNew");
                if (!fresh.equals(str(b, "passwordNewConfirmation"))) throw new ApiError("The new passwords differ");
                u.passwordHash = fresh.toLowerCase(Locale.ROOT);
                return JsonNull.INSTANCE;
            }
            case "getBalance": {
                Store.User u = store.usersByExtension.get(str(b, "extension"));
                if (u == null) throw new ApiError("Unknown extension");
                JsonObject out = new JsonObject();
                out.addProperty("balance", money(u.balance));
                return out;
            }
            case "getHistoryBalance": {
                Store.User u = store.byOck(str(b, "extension"), str(b, "ock"));
                if (u == null) throw new ApiError("Invalid credential");
                JsonArray out = new JsonArray();
                u.movements.forEach(m -> out.add(m.deepCopy()));
                return out;
            }
            case "isBalanceAvailableToCall": {
                Store.User u = store.usersByExtension.get(str(b, "extension"));
                if (u == null) throw new ApiError("Unknown extension");
                if (Store.digits(str(b, "phone")).isEmpty()) throw new ApiError("Missing phone");
                if (u.balance < MIN_CALL_BALANCE) throw new ApiError("Insufficient balance");
                return JsonNull.INSTANCE;
            }
            case "processPaymentToAccount":   // credits only a payment its provider confirmed; none is confirmed here
                throw new ApiError("The payment was not completed");
            case "sendSms": {
                Store.User u = byUser(b);
                String phone = Store.digits(require(b, "phone"));
                if (u.balance < SMS_PRICE) throw new ApiError("Insufficient balance");
                String when = BackendServer.bool(b, "isScheduled") ? " (scheduled " + str(b, "date") + " " + str(b, "hour") + ":" + str(b, "minute") + ")" : "";
                store.record("sms", phone, str(b, "message") + when);
                store.movement(u, 2, "SMS" + when, -SMS_PRICE, phone);
                return JsonNull.INSTANCE;
            }
            case "setForwarding": {
                Store.User u = byUser(b);
                String phone = Store.digits(require(b, "phone"));
                JsonObject out = new JsonObject();
                resultado = phone.length() == 6 ? "0" : phone.length() < 7 ? "2" : "1";   // "0": the target is an extension
                if (!resultado.equals("1")) return JsonNull.INSTANCE;
                out.addProperty("countryId", BackendServer.integer(b, "countryId", 0));
                out.addProperty("phone", phone);
                out.addProperty("isRedirectActive", BackendServer.bool(b, "isActive"));
                out.addProperty("isRedirectPermanent", BackendServer.bool(b, "isPermanent"));
                out.addProperty("startDate", str(b, "startDate"));
                out.addProperty("endDate", str(b, "endDate"));
                u.forwarding = out;
                return JsonNull.INSTANCE;
            }
            case "getForwarding": {
                Store.User u = byUser(b);
                if (u.forwarding != null) return u.forwarding.deepCopy();
                JsonObject out = new JsonObject();
                out.addProperty("countryId", Integer.parseInt(u.countryId));
                out.addProperty("phone", "");
                out.addProperty("isRedirectActive", false);
                out.addProperty("isRedirectPermanent", false);
                out.addProperty("startDate", "");
                out.addProperty("endDate", "");
                return out;
            }
            case "getInvitationCode": {
                Store.User u = byUser(b);
                JsonObject out = new JsonObject();
                out.addProperty("codigo", u.invitationCode);
                out.addProperty("numero", String.valueOf(u.referralsLeft));
                return out;
            }
            case "isInvitationCodeValid":
                if (owner(str(b, "code")) == null) throw new ApiError("Invalid invitation code");
                return JsonNull.INSTANCE;
            case "registerInvitationCode": {
                Store.User u = byUser(b);
                Store.User owner = owner(str(b, "code"));
                if (owner == null) throw new ApiError("Invalid invitation code");
                if (owner == u) throw new ApiError("You cannot use your own code");
                if (u.usedInvitationCode != null) throw new ApiError("An invitation code was already registered");
                u.usedInvitationCode = owner.invitationCode;
                if (owner.referralsLeft > 0) {
                    owner.referralsLeft--;
                    store.movement(owner, 3, "Referral award: " + u.extension, REFERRAL_AWARD, "");
                    JsonObject award = new JsonObject();
                    award.addProperty("mensaje", "You earned " + money(REFERRAL_AWARD) + " USD: " + u.fullName() + " joined with your code");
                    award.addProperty("fecha", new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm").format(new java.util.Date()));
                    owner.awards.add(0, award);
                }
                return JsonNull.INSTANCE;
            }
            case "getAwards": {
                Store.User u = byUser(b);
                JsonArray out = new JsonArray();
                u.awards.forEach(a -> out.add(a.deepCopy()));
                return out;
            }
            default:
                throw new ApiError("Unknown method " + method);
        }
    }

    private String register(JsonObject b) {
        JsonObject c = country(require(b, "countryId"));
        String phone = Store.digits(require(b, "phone"));
        String prefix = str(c, "ID_Prefijo");
        if (store.byPhone(prefix, phone) != null) throw new ApiError("The phone is already registered");
        Store.User u = new Store.User();
        do {
            u.extension = String.valueOf(100000 + random.nextInt(900000));
        } while (store.usersByExtension.containsKey(u.extension));
        u.userItyId = store.nextId("");
        u.countryId = str(c, "ID_Pais");
        u.prefix = prefix;
        u.phone = phone;
        u.passwordHash = require(b, "password").toLowerCase(Locale.ROOT);
        u.languageId = str(b, "languageId");
        u.firstName = str(b, "name").replace("%20", " ");
        u.lastName = str(b, "lastName").replace("%20", " ");
        u.timezone = str(b, "timezone");
        u.email = str(b, "email");
        u.pinSip = String.format("%08d", random.nextInt(100000000));
        u.invitationCode = "IT" + u.extension;
        store.usersByExtension.put(u.extension, u);
        return u.extension;
    }

    private JsonObject userJson(Store.User u) {
        JsonObject o = new JsonObject();
        o.addProperty("userItyId", u.userItyId);
        o.addProperty("firstName", u.firstName);
        o.addProperty("lastName", u.lastName);
        o.addProperty("extension", u.extension);
        o.addProperty("phoneNumber", u.phone);
        o.addProperty("email", u.email);
        o.addProperty("prefix", u.prefix);
        o.addProperty("idLanguage", u.languageId);
        o.addProperty("ock", u.ock);
        o.addProperty("pinSip", u.pinSip);
        o.addProperty("idMotherAccount", u.idMotherAccount);
        o.addProperty("motherAccount", u.motherAccount);
        o.addProperty("notificationSound", "");
        return o;
    }

    private JsonObject country(String id) {
        for (JsonElement e : countries)
            if (str(e.getAsJsonObject(), "ID_Pais").equals(id) || str(e.getAsJsonObject(), "ID").equals(id)) return e.getAsJsonObject();
        throw new ApiError("Unknown country " + id);
    }

    /** The account named by userId (userItyId); where the call carries an ock it must match. */
    private Store.User byUser(JsonObject b) {
        Store.User u = store.byItyId(str(b, "userId"));
        if (u == null) u = store.usersByExtension.get(str(b, "extension"));
        if (u == null) throw new ApiError("Unknown user");
        if (b.has("ock") && (u.ock == null || !u.ock.equals(str(b, "ock")))) throw new ApiError("Invalid credential");
        return u;
    }

    private Store.User owner(String code) {
        for (Store.User u : store.usersByExtension.values()) if (u.invitationCode.equalsIgnoreCase(code.trim())) return u;
        return null;
    }

    private String resetPassword(Store.User u) {
        String password = String.format("%06d", random.nextInt(1000000));
        u.passwordHash = Store.sha256(password);
        return password;
    }

    static String money(double v) {
        return String.format(Locale.US, "%.4f", v);
    }
}
