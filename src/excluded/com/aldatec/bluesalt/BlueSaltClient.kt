/*
 * Turns a card-payment JSON object into a PurchasePayload, posts it as JSON with an x-api-key
 * header, and returns the reply as a response string built by formResponse. processPurchase calls
 * processData to build the body, runs the request synchronously on the shared OkHttpClient, and
 * passes either an early "06" or the parsed reply data to formResponse, which wraps it through
 * ResponseObject.create. The client and gson sit in the companion object, so every call shares
 * them. When the input carries a pinblock longer than four characters, processData decrypts it
 * with clrpin and re-encrypts it for a fixed KSN before the payload is built.
 */
package com.aldatec.bluesalt

import com.google.gson.Gson
import com.aldatec.Logger
import com.aldatec.ResponseObject
import com.aldatec.bluesalt.models.PurchasePayload
import com.aldatec.bluesalt.models.PurchaseResponse
import com.aldatec.iswKimono.CryptoHelper
import com.aldatec.iswKimono.Dukpt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.logging.HttpLoggingInterceptor
import org.jpos.iso.ISOUtil
import org.json.JSONObject

class BlueSaltClient {
    companion object {
        /**
         * The log level is fixed once, when the companion is first initialized: BASIC if
         * Logger.shouldLog() is true at that moment, otherwise NONE, so later logger changes have
         * no effect here.
         */
        private val client = OkHttpClient.Builder()
            .addInterceptor(HttpLoggingInterceptor().setLevel(
                if (Logger.shouldLog()) HttpLoggingInterceptor.Level.BASIC else HttpLoggingInterceptor.Level.NONE
            ))
            .callTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()

        private val gson = Gson()

        fun processPurchase(payload: JSONObject): String {
            Logger.info("SEND TXN TO BLUESALT....")
            val url = payload.optString("blueSaltUrl", "https://wallets.blusalt.net/pos/charge")
            val apiKey = payload.optString("blueSaltKey", "")
            var request = Request.Builder()
                .url(url)
                .post(Gson().toJson(processData(payload)).toRequestBody("application/json".toMediaType()))
                .addHeader("accept", "application/json")
                .addHeader("x-api-key", apiKey)
                .build()
            // execute() blocks the calling thread, and OkHttp reports network failures and
            // timeouts as IOException, which leaves processPurchase uncaught instead of becoming a
            // formed response.
            var response = client
                .newCall(request)
                .execute()
            // Failures with a code below 400, and every success, fall through to body parsing;
            // codes of 400 and above close the response and return "06" early.
            if (!response.isSuccessful && response.code >= 400){
                response.close()
                // The meaning is the literal "response" joined directly to the HTTP reason phrase,
                // e.g. "responseBad Request" for a 400.
                return formResponse("06", "", "", "response"+response.message)
            }
            // The body string can be read only once, and the reply's data supplies the code, the
            // message and the receiptInfo; receiptInfo is written back to JSON so that
            // formResponse can parse it into the meta object.
            var resp = gson.fromJson(response.body?.string(), PurchaseResponse::class.java)
            var data = resp.data
            Logger.info(gson.toJson(resp))
            return formResponse(data.posResponseCode, "", "", data.message, gson.toJson(data.receiptInfo))
        }

        /**
         * Builds the result object; meta must be a JSON object string when given, because it is
         * parsed into a nested JSONObject.
         */
        fun formResponse(
            resp: String,
            icc: String?,
            auth: String?,
            meaning: String?,
            meta: String? = null
        ): String {
            val respData = JSONObject().apply {
                put("resp", resp)
                put("icc", icc)
                put("auth", auth)
                put("meaning", meaning)
                put("message", meaning)
                put("meta", meta?.let { JSONObject(it) })
            }
            // The success flag is true only when resp is exactly "00".
            return ResponseObject.create(resp == "00", respData, meaning)
        }

        fun processData(data: JSONObject): PurchasePayload {
            val account = data.getString("account")
            val clrpin = data.getString("clrpin")
            val pinblock = data.getString("pinblock")
            val panseqno = data.getString("panseqno")
            // The amount is trimmed and left-padded with zeros to 12 characters, e.g. "150"
            // becomes "000000000150"; longer values are not cut, and inner spaces also turn into
            // zeros.
            val amount = String.format("%12s", data.getString("amount").trim { it <= ' ' }).replace(" ", "0")
            val aip = data.getString("aip")
            val atc = data.getString("atc")
            val cryptogram = data.getString("cryptogram")
            val cip = "80"
            val cvm = data.getString("cvm")
            val iad = data.getString("iad")
            val stan = data.getString("stan")
            val tvr = data.getString("tvr")
            val capabilities = data.getString("capabilities")
            val unpredictable = data.getString("unpredictable")
            val filename = data.getString("filename")
            val pan = data.getString("pan")
            val expirydate = data.getString("expirydate")
            val track = data.getString("track")
            val serial = data.optString("serial")
            val tid = data.optString("blueSaltTid")
            val device = data.optString("device")
            // Only the first two characters of field3 are kept, e.g. "001000" gives "00"; a value
            // shorter than two characters makes substring throw.
            val transactionType = data.optString("field3", "00").substring(0, 2)
            val datetimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val datetime = datetimeFormat.format(Date())
            // This pattern yields yyyyMMddHHmmss, so substring(2, 8) below gives yyMMdd for
            // TransactionDate.
            val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
            val pre = dateFormat.format(Date())
            // A pinblock of four characters or fewer skips encryption, and PINBLOCK stays empty.
            val PINBLOCK = if (pinblock.length > 4) {
                val decryptedPin = CryptoHelper().getDecryptedValue(clrpin, pinblock)
                // padleft leaves the five-character "00001" as is, so the KSN is always the same
                // 16-character string built here; ksn below must build the identical value sent
                // with the pinblock.
                val KSN = "000002DDDDE" + ISOUtil.padleft("00001", 5, '0')
                val workingKey = Dukpt.getWorkingKey(KSN)
                Dukpt.getPinBlock(workingKey, decryptedPin)
            } else ""
            // ksn and pinBlock are derived from the same length test, so the payload carries both
            // of them or neither.
            val ksn = if (PINBLOCK.length > 1) "000002DDDDE" + ISOUtil.padleft("00001", 5, '0') else null
            val contextPinblock = if (PINBLOCK.length > 1) PINBLOCK else null
            // expirydate is split by position: characters 0-1 become expiryMonth and 2-3 become
            // expiryYear, e.g. "1226" gives month "12" and year "26". The padded amount fills both
            // AmountAuthorized and minorAmount.
            return PurchasePayload(
                TransactionDate = pre.substring(2, 8),
                expiryYear = expirydate.substring(2, 4),
                expiryMonth = expirydate.substring(0, 2),
                fromAccount = account,
                cardSequenceNumber = panseqno,
                AmountAuthorized = amount,
                pan = pan,
                posDataCode = "510101511344101",
                TerminalCountryCode = "566",
                CvmResults = cvm,
                CryptogramInformationData = cip,
                TerminalVerificationResult = tvr,
                Cryptogram = cryptogram,
                stan = stan,
                track2 = track,
                TerminalCapabilities = capabilities,
                UnpredictableNumber = unpredictable,
                ApplicationInterchangeProfile = aip,
                atc = atc,
                batteryInformation = "100",
                TransactionCurrencyCode = "0566",
                posConditionCode = "00",
                posEntryMode = "051",
                printerStatus = "1",
                ksn = ksn,
                pinBlock = contextPinblock,
                iad = iad,
                TerminalType = "22",
                TerminalName = "k11",
                minorAmount = amount,
                DedicatedFileName = filename,
                pinType = "Dupkt",
                deviceOs = "android",
                device = device,
                terminalId = tid,
                serialNumber = serial,
                TransactionType = transactionType
            )
        }
    }
}
