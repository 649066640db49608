/*
 * Builds client data JSON from a CollectedClientData, with the challenge as websafe Base64, and
 * returns the text with escaped slashes undone.
 */
package de.dranonor.hw.fido2.internal.json;

import de.dranonor.hw.fido2.domain.CollectedClientData;
import de.dranonor.hw.fido2.internal.utils.WebsafeBase64;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonCollectedClientDataSerializer {
    public String clientClientDataToJson(CollectedClientData collectedClientData) {
        JSONObject clientData;
        try {
            clientData = new JSONObject();
            clientData.put("type", collectedClientData.type());
            clientData.put("challenge", WebsafeBase64.encodeToString(collectedClientData.challenge()));
            clientData.put("origin", collectedClientData.origin());
            // Written as a fixed false; no field of the input is read for it.
            clientData.put("crossOrigin", false);
            clientData.put("hashAlgorithm", collectedClientData.hashAlgorithm());
            clientData.put("androidPackageName", collectedClientData.androidPackageName());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return clientData.toString().replace("\\/", "/");
    }
}
