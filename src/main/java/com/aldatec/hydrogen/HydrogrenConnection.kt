/*
 * Keeps one ISO 8583 PostChannel connection to a host and sends 0800 network messages (sign-on,
 * echo, key exchange) over it. Replies are matched to requests by a key made from the response MTI
 * and fields 41, 11 and 37. The channel filter caches incoming replies under that key, and callers
 * poll the cache when a direct receive yields another message. setupChannel or initialize must run
 * before any other call, since the channel is lateinit. Failures come back as a clone of the
 * request with the response MTI and field 39 set, not as exceptions.
 */
package com.aldatec.hydrogen

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.aldatec.Logger
import com.aldatec.utils.JposLogListener
import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.jpos.iso.ISOFilter
import org.jpos.iso.ISOMsg
import org.jpos.iso.channel.PostChannel
import org.jpos.iso.packager.GenericPackager

class HydrogrenConnection(val host: String, val port: Int)  {
     /**
      * Read only by sendEchoIfNotInUse; nothing in this class sets it.
      */
     var inUse = false
     var ready = false
    /**
     * Set on connect failure, receive timeout, I/O error or exhausted echo retries, and never
     * cleared here.
     */
    var markForPurge = false
    var echoReceived = false
    /**
     * The anonymous object only supplies a Class for loading the packager definition from the
     * classpath.
     */
    val packager = GenericPackager(object {}.javaClass.getResourceAsStream("/packers/spark-pay.xml"))
    lateinit var channel: PostChannel

         var noResponseCount = 0

    fun getShouldPurge() = markForPurge

    /**
     * Throws UninitializedPropertyAccessException if read before setupChannel has assigned the
     * channel.
     */
    val connected get() = channel.isConnected

     /**
      * Entries expire eight minutes after being written.
      */
     val cachedResponses: Cache<String, ISOMsg> = Caffeine.newBuilder().expireAfterWrite(
        8,
        TimeUnit.MINUTES).build()


    /**
     * setupChannel rethrows a failed connect, so the else branch runs only when connect returns
     * without an open channel.
     */
    fun initialize() {
        setupChannel()
        if (connected)
            ready = true
        else {
            markForPurge = true
        }
    }

     fun sendSignon(): ISOMsg {
        val now = Date()
        val message = packager.createISOMsg()
        message.packager = packager
        message.mti = "0800"
        message["7"] = SimpleDateFormat("MMddHHmmss").format(now)
        // Field 11 is the time as HHmmss, e.g. 140509 at 14:05:09, and it becomes part of the
        // reply key.
        message["11"] = SimpleDateFormat("HHmmss").format(now)
        message["12"] = SimpleDateFormat("HHmmss").format(now)
        message["13"] = SimpleDateFormat("MMdd").format(now)
        message["70"] = "001"
        return sendISORequest(message)
    }

     fun sendEcho(count: Int = 0): ISOMsg {

         // With the default start of 0, calls with counts 0 to 3 send an echo, and the call at
         // count 4 returns an empty message.
         if (count > 3 ) {
             markForPurge = true

             return packager.createISOMsg()
         }
        val now = Date()
        val message = packager.createISOMsg()
        message.packager = packager
        message.mti = "0800"
        message["7"] = SimpleDateFormat("MMddHHmmss").format(now)
        message["11"] = SimpleDateFormat("HHmmss").format(now)
        message["12"] = SimpleDateFormat("HHmmss").format(now)
        message["13"] = SimpleDateFormat("MMdd").format(now)
        message["70"] = "301"

        // Sending on another thread lets this thread poll the cache at the same time.
        thread {
            sendISORequest(message)
        }

        // the response arrives through the channel filter, which puts it in the cache
        val result = getISOMsgFromCache(message)

        // Any code other than 00, including the 68 from a poll timeout, triggers a reconnect and
        // another try.
        if (result.getString(39) != "00") {
            channel.reconnect()
            return sendEcho(count + 1)
        }

        return result
    }

    /**
     * Example: an 0800 with field 11 = 140509 and no fields 41 or 37 gives the key
     * "0810..140509.echo".
     */
    fun createKeyFromMessage(m: ISOMsg): String {
        val mtiMatches = hashMapOf<String, String>("0200" to "0210","0420" to "0430", "0800" to "0810")

        // Mapping a request MTI to its response MTI gives a request and its reply the same key.
        val mti =if (m.mti in mtiMatches) mtiMatches[m.mti] else m.mti

        return "$mti." + (m.getString(41) ?: "") + "." + m.getString(11) + ( "." + (m.getString(37)?: "echo"))
    }


    fun getResponseIfPresent(m: ISOMsg): ISOMsg?{
        return cachedResponses.getIfPresent(createKeyFromMessage(m))
    }

    /**
     * Returns at once; the echo and its retries run on a new thread.
     */
    fun sendEchoIfNotInUse() {

        if( inUse) return

        thread {
            sendEcho()
        }
    }

    // Polls the cache for up to 4 seconds; without a response a copy of the request marked 68 is returned.
    private fun getISOMsgFromCache(msg: ISOMsg): ISOMsg {
        val cacheTimeout = Date().toInstant().plusSeconds(4)
        var res: ISOMsg? = null
        // The loop checks the cache again and again without pausing until a hit or the deadline.
        while (Date().toInstant().isBefore(cacheTimeout)) {
            res = getResponseIfPresent(msg)
            if (res != null) {
                break
            }
        }

        if (res == null) {
            // The clone keeps the request's fields, so the caller still sees the original field
            // 11.
            val resMsg = msg.clone() as ISOMsg
            resMsg[39] = "68"
            resMsg.mti = getResponseMti(msg)
            return resMsg
        }
        return res
    }

     fun performKeyExchange(): ISOMsg {
        val now = Date()
        val message = packager.createISOMsg()
        message.packager = packager
        message.mti = "0800"
        message["7"] = SimpleDateFormat("MMddHHmmss").format(now)
        message["11"] = SimpleDateFormat("HHmmss").format(now)
        message["12"] = SimpleDateFormat("HHmmss").format(now)
        message["13"] = SimpleDateFormat("MMdd").format(now)
        message["70"] = "101"

        return sendISORequest(message)
    }

    fun setupChannel() {
        channel = PostChannel(host, port, packager)
        // answers network messages from the host and caches every other incoming message
        channel.addFilter(ISOFilter { ch, m, evt ->
            if (m.getString(0) == "0800") {
                echoReceived = true

                val now = Date()

                // The incoming message is reused as the reply, with its MTI and fields overwritten
                // in place.
                m[0] = "0810"
                m[7] = SimpleDateFormat("MMddHHmmss").format(now)
                m[11] = SimpleDateFormat("HHmmss").format(now)
                m[12] = SimpleDateFormat("HHmmss").format(now)
                m[13] = SimpleDateFormat("MMdd").format(now)
                m[39] = "00"
                m[70] = "301"

                ch.send(m)
                // the host sends no reply to the 0810: the next message is handed on in its place
                return@ISOFilter ch.receive()
            }

            // Every reply is cached under its key, the network 0810s included, so that
            // getISOMsgFromCache finds the echo's reply.
            if (m.mti != "0800") {
                cachedResponses.put(createKeyFromMessage(m), m)
            }

            return@ISOFilter m
        }, 1)

        // Channel logging is attached only when Logger.shouldLog allows it, under the realm
        // HYDROGEN.
        if (Logger.shouldLog()) {
            val l = org.jpos.util.Logger()
            l.addListener(JposLogListener())
            channel.setLogger(l, "HYDROGEN")
        }

        try {
            channel.connect()
        } catch (e: IOException) {
            // The flag is set before rethrowing, so initialize does not complete and the
            // connection is already marked.
            markForPurge = true
            throw e
        }

    }

    fun sendISORequest(message: ISOMsg): ISOMsg {

        if (!channel.isConnected) {
            channel.connect()
            // sendEcho calls back into this method, but the channel is now connected, so that call
            // skips this branch.
            sendEcho()
        }
        // The send is outside the try, so exceptions thrown while sending reach the caller
        // unchanged.
        channel.send(message)

        try {
            val res = channel.receive()
            // another thread reading this channel may have taken this reply: the filter cached it
            return if (createKeyFromMessage(res) == createKeyFromMessage(message)) res else getISOMsgFromCache(message)
        } catch (e: SocketTimeoutException) {
            // A receive timeout yields code 68, while any other IOException yields code 06 below.
            markForPurge = true
            val res = message.clone() as ISOMsg
            res[39] = "68"
            res.mti = getResponseMti(message)
            return res
        } catch (e: IOException) {

            val res = message.clone() as ISOMsg
            markForPurge = true
            res[39] = "06"
            res.mti = getResponseMti(message)

            return res
        }

    }

    companion object {
        fun getResponseMti(m: ISOMsg): String {
            val mtiMatches = hashMapOf<String, String>("0200" to "0210","0420" to "0430", "0800" to "0810")

            return if (m.mti in mtiMatches) mtiMatches[m.mti]!! else m.mti
        }
    }
}
