package com.brinodex.chat.managers;

import com.brinodex.chat.modal.Identifier;

/**
 * A callback for when information for a contact is entered. The information can be an email address or phone number or
 * anything that can be used by a service to send a join request.
 *
 */
public interface AddContactInfoListener {

    /**
     * Indicates the user has specified an email address or phone number to use to try and find
     * a join request associated with that email address or phone number.
     *
     * @param name     is optional (may be an empty string)
     * @param data     is non-null
     * @param type     is non-null
     * @param bPrimary: true => primary contact email or phone
     */
    void completeRegistrationInfo(String name, String data, Identifier.Type type, boolean bPrimary);

    /**
     * Indicates the user has typed something weird that cannot be identified as an email address or a phone number.
     */
    void onMistypedSomething(String mistake);
}
