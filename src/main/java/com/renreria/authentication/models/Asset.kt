/*
 * Builds a JSON asset document holding a "subject" object and a "payload" object. The constructor
 * is private, so instances come only from Builder, which forwards each setter to a private method
 * that writes one key. build() then fills in the default issuer. All state lives in three
 * JSONObjects that are changed in place, and every JSONException is printed and swallowed rather
 * than thrown.
 */
package com.renreria.authentication.models

import org.json.JSONException
import org.json.JSONObject

/**
 * Asset model representation.
 *
 * Implements the builder pattern to allow an easy creation and customization of Assets. The mandatory requirement
 * to create an asset is the [Type] of it, it has to be set in the Builder constructor. Eg:
 *
 * val asset = Asset.Builder(Type.SMARTPAD)               // Use of builder with type SMARTPAD
 *                   .setAssetValue("whatever the pad serial number is")
 *                   .setAssetId(padSerialId)
 *                   .setReceipt("placeOrderId")
 *                   .build()
 *
 * val json = asset.asJson()                              // retrieve the json representation of the asset.
 */
class Asset private constructor(type: Asset.Type) {

    /**
     * The root object, which after initAsset holds subject under "subject" and payload under
     * "payload".
     */
    private var asset: JSONObject? = null
    private var subject: JSONObject? = null
    private var payload: JSONObject? = null

    init {
        initAsset()
        // initAsset must run first, or payload would still be null. The type is stored
        // lower-cased, so Type.SMARTPAD becomes "smartpad" under asset_type.
        setType(type.toString().toLowerCase())
    }

    private fun getPayloadIssuer(): String? {
        var result: String? = null
        try {
            // The [] operator is JSONObject.get, which throws JSONException when the key is
            // absent. So a missing issuer prints a stack trace and yields null.
            result = payload!![Asset.PAYLOAD_ISSUER_KEY].toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return result
    }

    private fun setPayloadIssuer(payloadIssuer: String) {
        try {
            payload!!.put(Asset.PAYLOAD_ISSUER_KEY, payloadIssuer)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setValue(value: String) {
        try {
            payload!!.put(Asset.PAYLOAD_ASSET_VALUE, value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Shares the asset_id key with setPayloadId, so whichever of the two runs last decides the
     * stored value.
     */
    private fun setAssetId(assetId: String) {
        try {
            payload!!.put(Asset.PAYLOAD_ASSET_ID_KEY, assetId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setReceipt(receipt: String) {
        try {
            payload!!.put(Asset.PAYLOAD_RECEIPT_KEY, receipt)
        } catch (e: JSONException) {
            e.printStackTrace()

        }

    }

    private fun setCreationDate(creationDate: Long) {
        try {
            payload!!.put(Asset.PAYLOAD_CREATION_DATE_KEY, creationDate)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setExpirationDate(expirationDate: Long) {
        try {
            payload!!.put(Asset.PAYLOAD_EXPIRATION_DATE_KEY, expirationDate)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setType(type: String) {
        try {
            payload!!.put(Asset.PAYLOAD_ASSET_TYPE, type)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setIssuedId(issuedId: String) {
        try {
            payload!!.put(Asset.PAYLOAD_ISSUED_ASSET_ID_KEY, issuedId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    private fun setPayloadId(payloadId: String) {
        try {
            payload!!.put(Asset.PAYLOAD_ASSET_ID_KEY, payloadId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * The only setter that writes to subject rather than to payload.
     */
    private fun setUuid(subjectUuid: String) {
        try {
            subject!!.put(Asset.SUBJECT_UUID_KEY, subjectUuid)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * subject and payload go into asset by reference, so the setters' later changes show up when
     * asset is serialized. Creating them here is what lets the setters use !! on them.
     */
    private fun initAsset() {
        subject = JSONObject()
        payload = JSONObject()

        asset = JSONObject()

        try {
            asset!!.put(Asset.ASSET_SUBJECT_KEY, subject)
            asset!!.put(Asset.ASSET_PAYLOAD_KEY, payload)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    /**
     * Returns the live root object rather than a copy, so later Builder calls still change it.
     */
    internal fun asJson(): JSONObject? {
        return asset
    }

    /**
     * Pretty-prints with an indent of 4 and falls back to the compact form if that throws.
     */
    override fun toString(): String {
        try {
            return asset!!.toString(4)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return asset!!.toString()
    }

    /**
     * Enum containing Asset possible types.
     */
    enum class Type {
        ORDER,
        SMARTPAD,
        PROPERTY
    }

    /**
     * Builder to simplify the creation of an asset instance. Issuer is set to [ISSUER_PLAY_STORE] by default
     * even if it can be changed by setting the corresponding value in the builder.
     */
    class Builder(type: Asset.Type) {
        /**
         * Each setter changes this one Asset, and build() returns that same instance every time.
         */
        private val asset: Asset

        init {
            asset = Asset(type)
        }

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

        /**
         * Overwrites the asset_type set by the constructor, using the same lower-case form.
         */
        fun setAssetType(assetType: Asset.Type): Builder {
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

        /**
         * Dates are stored exactly as given, with no unit conversion.
         */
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

            // The issuer is defaulted only when none was set. Example: Builder(Type.ORDER).build()
            // prints one stack trace and yields a payload of
            // {"asset_type":"order","issuer":"playstore"} with an empty subject.
            if (asset.getPayloadIssuer() == null) {
                asset.setPayloadIssuer(ISSUER_PLAY_STORE)
            }

            return asset
        }
    }

    companion object {

        const val ISSUER_PLAY_STORE = "playstore"

        const val ISSUER_APPLICATION = "inkspace_app"

        private const val TYPE_ORDER = "order"
        private const val TYPE_SMART_PAD = "smartpad"
        private const val TYPE_PROPERTY = "property"

        /**
         * The key names are lateinit and are assigned in the companion's init block, which runs
         * when the class is initialized, before any Asset's init reads them.
         */
        private lateinit var ASSET_SUBJECT_KEY: String
        private lateinit var ASSET_PAYLOAD_KEY: String

        private lateinit var SUBJECT_UUID_KEY: String

        private lateinit var PAYLOAD_ASSET_ID_KEY: String
        private lateinit var PAYLOAD_ISSUER_KEY: String
        private lateinit var PAYLOAD_ASSET_TYPE: String
        private lateinit var PAYLOAD_ISSUED_ASSET_ID_KEY: String
        private lateinit var PAYLOAD_CREATION_DATE_KEY: String
        private lateinit var PAYLOAD_EXPIRATION_DATE_KEY: String
        private lateinit var PAYLOAD_RECEIPT_KEY: String
        private lateinit var PAYLOAD_ASSET_VALUE: String



        init {
            ASSET_PAYLOAD_KEY = "payload"
            ASSET_SUBJECT_KEY = "subject"
            PAYLOAD_ASSET_ID_KEY = "asset_id"
            PAYLOAD_ASSET_TYPE = "asset_type"
            PAYLOAD_ASSET_VALUE = "asset_value"
            PAYLOAD_CREATION_DATE_KEY = "creation_date"
            PAYLOAD_EXPIRATION_DATE_KEY = "expiration_date"
            PAYLOAD_ISSUED_ASSET_ID_KEY = "issued_asset_id"
            PAYLOAD_ISSUER_KEY = "issuer"
            PAYLOAD_RECEIPT_KEY = "receipt"
            SUBJECT_UUID_KEY = "uuid"
            ASSET_SUBJECT_KEY = "subject"
            ASSET_PAYLOAD_KEY = "payload"
            SUBJECT_UUID_KEY = "uuid"
            PAYLOAD_ASSET_ID_KEY = "asset_id"
            PAYLOAD_ISSUER_KEY = "issuer"
            PAYLOAD_ASSET_TYPE = "asset_type"
            PAYLOAD_ISSUED_ASSET_ID_KEY = "issued_asset_id"
            PAYLOAD_CREATION_DATE_KEY = "creation_date"
            PAYLOAD_EXPIRATION_DATE_KEY = "expiration_date"
            PAYLOAD_RECEIPT_KEY = "receipt"
            PAYLOAD_ASSET_VALUE = "asset_value"
        }
    }
}
