/*
 * Talks to a payment host over ISO 8583 with jPOS, opening a fresh PostChannel connection for each
 * message through sendISORequest. performKeyExchange sends four 0800 requests in a fixed order.
 * The master key is decrypted with the configured key, and the session and PIN keys with the clear
 * master key. The parameter request is then MACed with the clear session key. purchase and balance
 * copy a JSON payload into numbered fields and put an Hmac.digest over the packed bytes into field
 * 128, keyed by the constructor key. The companion holds stateless triple-DES helpers that work on
 * hex strings.
 */
package com.aldatec.threeline

import com.google.gson.Gson
import com.aldatec.Logger
import com.aldatec.ResponseObject
import com.aldatec.exchange.ProfileParser
import com.aldatec.threeline.models.DataPaload
import com.aldatec.threeline.models.KeyExchangeResponse
import com.aldatec.threeline.models.PurchaseResponse
import com.aldatec.threeline.utils.Hmac
import com.aldatec.utils.JposLogListener
import java.net.InetAddress
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.security.spec.KeySpec
import java.text.SimpleDateFormat
import java.util.Date
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESedeKeySpec
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import org.apache.commons.validator.routines.InetAddressValidator
import org.jpos.iso.ISOClientSocketFactory
import org.jpos.iso.ISOMsg
import org.jpos.iso.ISOUtil
import org.jpos.iso.channel.PostChannel
import org.json.JSONObject

/**
 * tid goes into field 41 of every key and parameter request, ip and port pick the host, and ssl
 * switches the channel to a TLS socket. key is hex: it decrypts the master key and is the digest
 * key for purchase and balance.
 */
class ThreeLineClient(
    val tid: String,
    val ip: String,
    val port: Int,
    val key: String,
    val ssl: Boolean = false
) {
    companion object {
        /**
         * The getter returns the same constant on every read, and getParams sends it in field 62.
         */
        val serialNumber: String
            get() = "00005555"

        @Throws(
            InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class,
            InvalidKeySpecException::class, IllegalBlockSizeException::class, BadPaddingException::class,
            InvalidAlgorithmParameterException::class
        )
        /**
         * Decrypts hex input with DESede/ECB and no padding, so the output has the same length as
         * the input. For example, 32 hex characters in give 32 uppercase hex characters out. The
         * input must decode to a multiple of 8 bytes, or doFinal throws IllegalBlockSizeException.
         * ke must decode to at least 16 bytes, or arraycopy throws.
         */
        fun decryptECB(input: String, ke: String): String {
            val tmp = ISOUtil.hex2byte(ke)
            // Double-length key expanded to K1|K2|K1 for triple DES
            val key = ByteArray(24)
            System.arraycopy(tmp, 0, key, 0, 16)
            System.arraycopy(tmp, 0, key, 16, 8)
            val keySpec: KeySpec = DESedeKeySpec(key)
            val factory: SecretKeyFactory = SecretKeyFactory.getInstance("DESede")
            val secretKey = factory.generateSecret(keySpec)
            // NoPadding neither adds nor strips bytes, which fits fixed-length key blocks.
            val ecb: Cipher = Cipher.getInstance("DESede/ECB/NoPadding")
            ecb.init(Cipher.DECRYPT_MODE, secretKey)
            val encBytes: ByteArray = ecb.doFinal(ISOUtil.hex2byte(input))
            return ISOUtil.byte2hex(encBytes).uppercase()
        }

        @Throws(
            InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class,
            InvalidKeySpecException::class, IllegalBlockSizeException::class, BadPaddingException::class,
            InvalidAlgorithmParameterException::class
        )
        /**
         * Mirrors decryptECB in ENCRYPT_MODE with the same K1|K2|K1 expansion and the same length
         * rules, so decryptECB(encryptECB(x, k), k) returns x in uppercase.
         */
        fun encryptECB(input: String, ke: String) : String{
            val tmp = ISOUtil.hex2byte(ke)
            val key = ByteArray(24)
            System.arraycopy(tmp, 0, key, 0, 16)
            System.arraycopy(tmp, 0, key, 16, 8)
            val keySpec: KeySpec = DESedeKeySpec(key)
            val factory: SecretKeyFactory = SecretKeyFactory.getInstance("DESede")
            val secretKey = factory.generateSecret(keySpec)
            val ecb: Cipher = Cipher.getInstance("DESede/ECB/NoPadding")
            ecb.init(Cipher.ENCRYPT_MODE, secretKey)
            val encBytes: ByteArray = ecb.doFinal(ISOUtil.hex2byte(input))
            return ISOUtil.byte2hex(encBytes).uppercase()
        }
    }

    /**
     * The order is required: the session and PIN keys arrive encrypted under the master key, and
     * getParams needs the clear session key. A missing key returns a failure ResponseObject at
     * once, so no later request is sent. An empty result from getParams is not checked, and the
     * response is still built with true.
     */
    fun performKeyExchange(): String {
        val encMasterKey = getMasterKey()
        if (encMasterKey.isEmpty()) return ResponseObject.create(false, "Master Key Not Available")

        // key is uppercased before hex decoding and serves as the key that decrypts the master
        // key.
        val clrMasterKey = decryptECB(encMasterKey, key.uppercase())

        val encSessionKey = getSessionKey()
        if (encSessionKey.isEmpty()) return ResponseObject.create(false, "Session Key Not Available")

        val clrSessionKey = decryptECB(encSessionKey, clrMasterKey)

        val encPinKey = getPinKey()
        if (encPinKey.isEmpty()) return ResponseObject.create(false, "Pin Key Not Available")

        val clrPinKey = decryptECB(encPinKey, clrMasterKey)

        val paramdownload = getParams(clrSessionKey)

        // The KeyExchangeResponse goes through Gson to a JSON string, and then into a JSONObject
        // before it is handed to ResponseObject.create.
        return ResponseObject.create(
            true, JSONObject(
                Gson().toJson(
                    KeyExchangeResponse(
                        encMasterKey, clrMasterKey, encSessionKey,
                        clrSessionKey, encPinKey, clrPinKey, paramdownload
                    )
                )
            )
        )
    }

    /**
     * Gson maps data into DataPaload, and each fieldN is copied into ISO field N, with field0
     * becoming the MTI. Field 52 is skipped when null or empty.
     */
    fun purchase(data: String): PurchaseResponse {
        val payload = Gson().fromJson(data, DataPaload::class.java)

        val iso = PosPackager().createISOMsg()
        iso.setPackager(PosPackager())
        iso.mti = payload.field0
        iso.set("2", payload.field2)
        iso.set("3", payload.field3)
        iso.set("4", payload.field4)
        iso.set("7", payload.field7)
        iso.set("11", payload.field11)
        iso.set("12", payload.field12)
        iso.set("13", payload.field13)
        iso.set("14", payload.field14)
        iso.set("18", payload.field18)
        iso.set("22", payload.field22)
        iso.set("23", payload.field23)
        iso.set("25", payload.field25)
        iso.set("26", payload.field26)
        iso.set("28", payload.field28)
        iso.set("32", payload.field32)
        iso.set("35", payload.field35)
        iso.set("37", payload.field37)
        iso.set("40", payload.field40)
        iso.set("41", payload.field41)
        iso.set("42", payload.field42)
        iso.set("43", payload.field43)
        iso.set("49", payload.field49)
        if (payload.field52.isNullOrEmpty().not())
            // Field 52 is sent as bytes decoded from hex, so 16 hex characters become 8 bytes.
            iso.set("52", ISOUtil.hex2byte(payload.field52));
        iso.set("55", payload.field55)
        iso.set("123", payload.field123)
        // Placeholder for the MAC so the bitmap includes field 128; the MAC covers what comes before it
        iso.set("128", "0".repeat(64))
        // Packing with the placeholder fixes the bitmap and length. Dropping the last 64 bytes
        // relies on field 128 being packed last as exactly those 64 placeholder bytes.
        val buf = iso.pack()
        // The digest replaces the placeholder. The message is not repacked here; the channel packs
        // it again when sending.
        iso.set("128", Hmac.digest(buf.copyOf(buf.size - 64), key))

        val res = sendISORequest(iso)
        // jPOS getString returns null for an absent field, so authCode is null without field 38
        // and emv is null without field 55. Field 39 is read again to look up its response
        // details.
        val responseCode = res.getString(39)
        val authCode = if (res.hasField(38)) res.getString(38) else null
        val resp = ProfileParser.getResponseDetails(res.getString(39))
        val emv = res.getString(55)
        return PurchaseResponse(responseCode, authCode, emv, resp)
    }

    /**
     * Builds and MACs the same message as purchase, but returns the raw reply so the caller reads
     * the fields it needs.
     */
    fun balance(data: String) : ISOMsg{
        val payload = Gson().fromJson(data, DataPaload::class.java)

        val iso = PosPackager().createISOMsg()
        iso.setPackager(PosPackager())
        iso.mti = payload.field0
        iso.set("2", payload.field2)
        iso.set("3", payload.field3)
        iso.set("4", payload.field4)
        iso.set("7", payload.field7)
        iso.set("11", payload.field11)
        iso.set("12", payload.field12)
        iso.set("13", payload.field13)
        iso.set("14", payload.field14)
        iso.set("18", payload.field18)
        iso.set("22", payload.field22)
        iso.set("23", payload.field23)
        iso.set("25", payload.field25)
        iso.set("26", payload.field26)
        iso.set("28", payload.field28)
        iso.set("32", payload.field32)
        iso.set("35", payload.field35)
        iso.set("37", payload.field37)
        iso.set("40", payload.field40)
        iso.set("41", payload.field41)
        iso.set("42", payload.field42)
        iso.set("43", payload.field43)
        iso.set("49", payload.field49)
        if (payload.field52.isNullOrEmpty().not())
            iso.set("52", ISOUtil.hex2byte(payload.field52));
        iso.set("55", payload.field55)
        iso.set("123", payload.field123)
        // Placeholder for the MAC so the bitmap includes field 128; the MAC covers what comes before it
        iso.set("128", "0".repeat(64))
        val buf = iso.pack()
        iso.set("128", Hmac.digest(buf.copyOf(buf.size - 64), key))

        return sendISORequest(iso)
    }

    /**
     * Requests the encrypted master key from the host; empty on a non-00 response.
     */
    private fun getMasterKey(): String {
        val iso = PosPackager().createISOMsg()
        iso.setPackager(PosPackager())
        // All date fields come from one Date, so they agree. At 14:05:09 on 3 March, field 7 is
        // 0303140509, fields 11 and 12 are 140509, and field 13 is 0303.
        val date = Date()
        iso.mti = "0800"
        iso.set("3", "9A0000")
        iso.set("7", SimpleDateFormat("MMddHHmmss").format(date))
        iso.set("11", SimpleDateFormat("HHmmss").format(date))
        iso.set("12", SimpleDateFormat("HHmmss").format(date))
        iso.set("13", SimpleDateFormat("MMdd").format(date))
        iso.set("41", tid)
        val res = sendISORequest(iso)
        return if (res.getString(39) == "00") {
            val atmk = res.getString(53)
            // Keeps the first 32 hex characters of field 53. A shorter value throws
            // StringIndexOutOfBoundsException, and a missing field gives a null that fails here.
            atmk.substring(0, 32)
        } else {
            ""
        }
    }

    /**
     * Requests the encrypted session key from the host; empty on a non-00 response.
     */
    private fun getSessionKey(): String {
        val iso = PosPackager().createISOMsg()
        iso.setPackager(PosPackager())
        val date = Date()
        iso.mti = "0800"
        // Identical to getMasterKey apart from field 3. performKeyExchange decrypts the result
        // under the clear master key.
        iso.set("3", "9B0000")
        iso.set("7", SimpleDateFormat("MMddHHmmss").format(date))
        iso.set("11", SimpleDateFormat("HHmmss").format(date))
        iso.set("12", SimpleDateFormat("HHmmss").format(date))
        iso.set("13", SimpleDateFormat("MMdd").format(date))
        iso.set("41", tid)
        val res = sendISORequest(iso)
        return if (res.getString(39) == "00") {
            val encSessionKey = res.getString(53)
            encSessionKey.substring(0, 32)
        } else {
            ""
        }
    }

    /**
     * Requests the encrypted PIN key from the host; empty on a non-00 response.
     */
    private fun getPinKey(): String {
        val iso = PosPackager().createISOMsg()
        iso.setPackager(PosPackager())
        val date = Date()
        iso.mti = "0800"
        // Identical to getSessionKey apart from field 3, and its result is also decrypted under
        // the clear master key.
        iso.set("3", "9G0000")
        iso.set("7", SimpleDateFormat("MMddHHmmss").format(date))
        iso.set("11", SimpleDateFormat("HHmmss").format(date))
        iso.set("12", SimpleDateFormat("HHmmss").format(date))
        iso.set("13", SimpleDateFormat("MMdd").format(date))
        iso.set("41", tid)
        val res = sendISORequest(iso)
        return if (res.getString(39) == "00") {
            val encPinKey = res.getString(53)
            encPinKey.substring(0, 32)
        } else {
            ""
        }
    }

    /**
     * The key parameter is the clear session key and shadows the class property, so field 64's
     * digest here is not keyed by the constructor key.
     */
    private fun getParams(key: String): String {
        val iso = PosPackager().createISOMsg()
        iso.setPackager(PosPackager())
        val serialNum = serialNumber
        // The length is zero-padded to three digits: "00005555" has 8 characters, so the tag is
        // "008" and field 62 becomes "01008" followed by "00005555".
        val serialNumTag = String.format("%03d", serialNum.length)
        val date = Date()
        iso.mti = "0800"
        iso.set("3", "9C0000")
        iso.set("7", SimpleDateFormat("MMddHHmmss").format(date))
        iso.set("11", SimpleDateFormat("HHmmss").format(date))
        iso.set("12", SimpleDateFormat("HHmmss").format(date))
        iso.set("13", SimpleDateFormat("MMdd").format(date))
        iso.set("41", tid)
        iso.set("62", "01$serialNumTag$serialNum")
        // Placeholder for the MAC so the bitmap includes field 64; the MAC covers what comes before it
        iso.set("64", "0".repeat(64))
        val buf = iso.pack()
        iso.set("64", Hmac.digest(buf.copyOf(buf.size - 64), key))
        val res = sendISORequest(iso)
        return if (res.getString(39) == "00") {
            val fld = res.getString(62)
            // Pad the value after tag 52040 to 40 characters
            val split = fld.split("52040")
            // split[1] is the text between the first "52040" and any next one. Its spaces are
            // appended to the whole field, so 25 characters after the tag add 15 spaces. Without
            // the tag, split[1] throws IndexOutOfBoundsException. With more than 40 characters,
            // repeat gets a negative count and throws IllegalArgumentException.
            res.getString(62) + " ".repeat(40 - split[1].length)
        } else ""
    }

    private fun sendISORequest(getRequest: ISOMsg): ISOMsg {
        // A literal IPv4 or IPv6 address is used as is; anything else is resolved through DNS to
        // its address.
        val isValid: Boolean = InetAddressValidator.getInstance().isValid(ip)
        val remoteHost: String = if (isValid) ip else InetAddress.getByName(ip).getHostAddress()

        // The channel packs with the request's own packager, so the reply is unpacked with
        // PosPackager too.
        val channel = PostChannel(remoteHost, port, getRequest.packager)
        if (ssl) {
            // the socket is opened to the configured name, which the certificate must match
            channel.setSocketFactory(ISOClientSocketFactory { _, p ->
                (SSLSocketFactory.getDefault().createSocket(ip, p) as SSLSocket).apply {
                    // SSLSocket's sslParameters getter returns a copy, so the changed copy must be
                    // assigned back for HTTPS host name checking to apply during the handshake.
                    sslParameters = sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                }
            })
        }
        // A new jPOS logger with a JposLogListener is attached per request only when
        // Logger.shouldLog() allows it.
        if (Logger.shouldLog()) {
            val logger = org.jpos.util.Logger()
            logger.addListener(JposLogListener())
            channel.setLogger(logger, "3Line")
        }
        // Connecting before the try means a failed connect throws straight to the caller, with
        // nothing to disconnect.
        channel.connect()
        try {
            channel.send(getRequest)
            // Waits for exactly one reply. The finally block closes the connection even when send
            // or receive throws, and the exception still reaches the caller.
            return channel.receive()
        } finally {
            channel.disconnect()
        }
    }
}
