/*
 * Builds a JSON document with a subject object (holding a uuid) and a payload object (asset id,
 * type, issuer, dates, receipt, value), both nested under one root. Builder creates a single Asset
 * whose init links subject and payload into the root. Each builder setter then writes one key into
 * subject or payload. build fills in a default issuer and hands back that same object. asJson
 * exposes the root inside the module, and toString renders it; every private setter prints and
 * swallows JSONException instead of throwing.
 */
package com.renreria.cloud.authentication

import org.json.JSONException
import org.json.JSONObject

/**
 * Private, so instances come only from Builder.
 */
class Asset private constructor(type: Type) {

    /**
     * Holds only the uuid and sits under the root's subject key.
     */
    private val subject: JSONObject = JSONObject()
    private val payload: JSONObject = JSONObject()
    /**
     * The root object keeps references to subject and payload, so keys written to them after
     * initAsset still appear in asJson and toString output.
     */
    private val asset: JSONObject = JSONObject()

    enum class Type {
        ORDER,
        SMARTPAD,
        PROPERTY
    }

    /**
     * Has no backing field and reads the issuer key on each access. JSONObject.get throws when the
     * key is absent, so an unset issuer yields null, which build uses to detect it.
     */
    private val payloadIssuer: String?
        get() {
            var issuer: String? = null
            try {
                issuer = payload.get(PAYLOAD_ISSUER_KEY).toString()
            } catch(ignore: JSONException) {
                ignore.printStackTrace()
            }
            return issuer
        }

    private fun setPayloadIssuer(payloadIssuer: String) {
        try {
            payload.put(PAYLOAD_ISSUER_KEY, payloadIssuer)
        } catch(ignore: JSONException) {
            ignore.printStackTrace()
        }

    }

    private fun setValue(value: String) {
        try {
            payload.put(PAYLOAD_ASSET_VALUE, value)
        } catch(ignore: JSONException) {
            ignore.printStackTrace()
        }

    }

    private fun setAssetId(assetId: String) {
        try {
            payload.put(PAYLOAD_ASSET_ID_KEY, assetId)
        } catch(ignore: JSONException) {
            ignore.printStackTrace()
        }

    }

    private fun setReceipt(receipt: String) {
        try {
            payload.put(PAYLOAD_RECEIPT_KEY, receipt)
        } catch(ignore: JSONException) {
            ignore.printStackTrace()
        }

    }

    private fun setCreationDate(creationDate: Long) {
        try {
            payload.put(PAYLOAD_CREATION_DATE_KEY, creationDate)
        } catch(ignore: JSONException) {
            ignore.printStackTrace()
        }

    }

    private fun setExpirationDate(expirationDate: Long) {
        try {
            payload.put(PAYLOAD_EXPIRATION_DATE_KEY, expirationDate)
        } catch(ignore: JSONException) {
            ignore.printStackTrace()
        }

    }

    private fun setType(type: String) {
        try {
            payload.put(PAYLOAD_ASSET_TYPE, type)
        } catch(ignore: JSONException) {
            ignore.printStackTrace()
        }

    }

    private fun setIssuedId(issuedId: String) {
        try {
            payload.put(PAYLOAD_ISSUED_ASSET_ID_KEY, issuedId)
        } catch(ignore: JSONException) {
            ignore.printStackTrace()
        }

    }

    private fun setPayloadId(payloadId: String) {
        try {
            payload.put(PAYLOAD_ASSET_ID_KEY, payloadId)
        } catch(ignore: JSONException) {
            ignore.printStackTrace()
        }

    }

    private fun setUuid(subjectUuid: String) {
        try {
            subject.put(SUBJECT_UUID_KEY, subjectUuid)
        } catch(ignore: JSONException) {
            ignore.printStackTrace()
        }

    }

    private fun initAsset() {
        try {
            asset.put(ASSET_SUBJECT_KEY, subject)
            asset.put(ASSET_PAYLOAD_KEY, payload)
        } catch(ignore: JSONException) {
            ignore.printStackTrace()
        }

    }

    internal fun asJson(): JSONObject {
        return asset
    }

    override fun toString(): String {
        try {
            // Indents nested objects by four spaces; the compact form below is the fallback.
            return asset.toString(4)
        } catch(ignore: JSONException) {
            ignore.printStackTrace()
        }

        return asset.toString()
    }

    class Builder(type: Type) {

        /**
         * The one instance every setter mutates. build returns it without copying, so setter calls
         * after build still change the built asset.
         */
        private val asset: Asset = Asset(type)

        fun setAssetValue(value: String): Builder {
            asset.setValue(value)
            return this
        }

        fun setUuid(uuid: String): Builder {
            asset.setUuid(uuid)
            return this
        }

        fun setPayloadId(payloadId: String): Builder {
            asset.setPayloadId(payloadId)
            return this
        }

        fun setAssetType(assetType: Asset.Type): Builder {
            // Stores the lowercased enum name, for example SMARTPAD gives smartpad. This replaces
            // the type written in init.
            asset.setType(assetType.toString().toLowerCase())
            return this
        }

        fun setIssuer(issuer: String): Builder {
            asset.setPayloadIssuer(issuer)
            return this
        }

        fun setIssuedAssetId(issuedAssetId: String): Builder {
            asset.setIssuedId(issuedAssetId)
            return this
        }

        fun setAssetId(assetId: String): Builder {
            asset.setAssetId(assetId)
            return this
        }

        fun setCreationDate(dateInSeconds: Long): Builder {
            asset.setCreationDate(dateInSeconds)
            return this
        }

        fun setExpirationDate(dateInMillis: Long): Builder {
            asset.setExpirationDate(dateInMillis)
            return this
        }

        fun setReceipt(receipt: String): Builder {
            asset.setReceipt(receipt)
            return this
        }

        fun build(): Asset {
            // Example: a builder that never called setIssuer gets issuer playstore, while an
            // explicit setIssuer(ISSUER_APPLICATION) keeps inkspace_app.
            if (asset.payloadIssuer == null) {
                asset.setPayloadIssuer(ISSUER_PLAY_STORE)
            }
            return asset
        }
    }

    /**
     * Must follow the JSONObject property declarations, since initializers and init blocks run in
     * textual order and those objects would otherwise still be null here.
     */
    init {
        initAsset()
        // Sets asset_type from the constructor argument, so Type.ORDER gives order.
        setType(type.toString().toLowerCase())
    }

    companion object {

        private val TYPE_ORDER = "order"
        private val TYPE_SMART_PAD = "smartpad"
        private val TYPE_PROPERTY = "property"
        private val ASSET_SUBJECT_KEY = "subject"
        private val ASSET_PAYLOAD_KEY = "payload"
        private val SUBJECT_UUID_KEY = "uuid"
        private val PAYLOAD_ASSET_ID_KEY = "asset_id"
        private val PAYLOAD_ISSUER_KEY = "issuer"
        private val PAYLOAD_ASSET_TYPE = "asset_type"
        private val PAYLOAD_ISSUED_ASSET_ID_KEY = "issued_asset_id"
        private val PAYLOAD_CREATION_DATE_KEY = "creation_date"
        private val PAYLOAD_EXPIRATION_DATE_KEY = "expiration_date"
        private val PAYLOAD_RECEIPT_KEY = "receipt"
        private val PAYLOAD_ASSET_VALUE = "asset_value"

        /**
         * Default issuer that build applies when none was set.
         */
        const val ISSUER_PLAY_STORE = "playstore"
        /**
         * Issuer value callers can pass to setIssuer.
         */
        const val ISSUER_APPLICATION = "inkspace_app"
    }

}
