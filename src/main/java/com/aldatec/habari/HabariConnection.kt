/*
 * Manages one jPOS PostChannel to a host and sends 0800 network-management messages over it:
 * sign-on (field 70 "001"), key exchange ("101") and echo ("301"). A channel filter answers echo
 * requests that the host sends and puts every other received message into a response cache shared
 * by all instances, keyed on response MTI, field 41, field 11 and field 37. Call initialize first,
 * because it creates the channel that every other method uses. A reply is matched to its request
 * by that key. When the channel returns some other message, the sender polls the cache for up to
 * four seconds and otherwise builds a code 68 reply itself. Failures set markForPurge.
 */
package com.aldatec.habari

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.aldatec.Logger
import com.aldatec.hydrogen.HydrogrenConnection
import com.aldatec.utils.JposLogListener
import java.io.IOException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.jpos.iso.ISOMsg
import org.jpos.iso.channel.PostChannel
import org.jpos.iso.packager.GenericPackager

class HabariConnection(val host: String, val port: Int) {

    val packager = GenericPackager(object {}.javaClass.getResourceAsStream("/packers/spark-pay.xml"))
    companion object {
        // The cache is held in the companion object, so all connections share it. Each entry
        // expires eight minutes after it is written.
        val cachedResponses: Cache<String, ISOMsg> = Caffeine.newBuilder()
                .expireAfterWrite(8, TimeUnit.MINUTES)
                .build()
    }

    /**
     * This stays uninitialized until setupChannel runs, so reading connected before initialize
     * throws.
     */
    lateinit var channel: PostChannel
    var inUse = false
    var ready = false
    var markForPurge = false
    var echoReceived = false
    val shouldPurge
        get() = markForPurge
    val connected
        get() = channel.isConnected

    /**
     * If setupChannel throws an IOException, markForPurge is already set and the exception
     * propagates. In that case ready stays false.
     */
    fun initialize(){
        setupChannel()
        if(channel.isConnected){
            ready = true
        }else{
            markForPurge = true
        }
    }

    fun sendSignon() : ISOMsg{
        val date = Date()
        val message = packager.createISOMsg()
        message.packager = packager
        message.mti = "0800"
        message[7] = SimpleDateFormat("MMddHHmmss").format(date)
        // The STAN is built from HHmmss, so two messages built in the same second share a STAN and
        // therefore a cache key. For example, both would get "140509" at 14:05:09.
        message[11] = SimpleDateFormat("HHmmss").format(date)
        message[12] = SimpleDateFormat("HHmmss").format(date)
        message[13] = SimpleDateFormat("MMdd").format(date)
        message[70] = "001"
        return sendISORequest(message)
    }

    fun sendEcho(count: Int = 0) : ISOMsg{
        // Counts 0 to 3 each send an echo, so there are at most four attempts. On the fifth call
        // the connection is marked for purge and an empty message is returned.
        if(count > 3){
            markForPurge = true
            return packager.createISOMsg()
        }
        val date = Date()
        val message = packager.createISOMsg()
        message.packager = packager
        message.mti = "0800"
        message[7] = SimpleDateFormat("MMddHHmmss").format(date)
        message[11] = SimpleDateFormat("HHmmss").format(date)
        message[12] = SimpleDateFormat("HHmmss").format(date)
        message[13] = SimpleDateFormat("MMdd").format(date)
        message[70] = "301"
        val result = sendISORequest(message)
        // Any response code other than "00", including the 68 and 06 codes that sendISORequest
        // builds itself, causes a reconnect and another attempt.
        if(result.getString(39) != "00"){
            channel.reconnect()
            return sendEcho(count + 1)
        }
        return result
    }

    fun createKeyFromMessage(m: ISOMsg) : String{
        // MTIs missing from this map are kept unchanged, so a 0210 reply and its 0200 request
        // produce the same key.
        val mtiMatches = hashMapOf("0200" to "0210", "0420" to "0430", "0800" to "0810")
        val mti = mtiMatches[m.mti] ?: m.mti
        // A 0200 request with field 41 "T1", STAN "123456" and RRN "R9" gives "0210.T1.123456.R9".
        // An echo with no fields 41 or 37 gives "0810..123456.echo".
        return "$mti.${m.getString(41) ?: ""}.${m.getString(11)}.${m.getString(37) ?: "echo"}"
    }

    fun getResponseIfPresent(m: ISOMsg) : ISOMsg?{
        return cachedResponses.getIfPresent(createKeyFromMessage(m))
    }

    fun sendEchoIfNotInUse(){
        // The echo runs on a new thread and its result is discarded.
        if(inUse) return
        thread {
            sendEcho()
        }
    }

    fun performKeyExchange() : ISOMsg{
        val date = Date()
        val message = packager.createISOMsg()
        message.packager = packager
        message.mti = "0800"
        message[7] = SimpleDateFormat("MMddHHmmss").format(date)
        message[11] = SimpleDateFormat("HHmmss").format(date)
        message[12] = SimpleDateFormat("HHmmss").format(date)
        message[13] = SimpleDateFormat("MMdd").format(date)
        message[70] = "101"

        // The send and receive run on another thread. This thread waits for the filter to cache
        // the reply under the request's key.
        thread {
            sendISORequest(message)
        }
        return getISOMsgFromCache(message)
    }

    fun setupChannel() {
        channel = PostChannel(host, port, packager)
        // The timeout is in milliseconds. A receive that exceeds it is turned into a code 68 reply
        // in sendISORequest.
        channel.timeout = 70000

        // answers incoming network echo requests and caches every received message
        channel.addFilter({ ch, m, r->
                if(m.getString(0) == "0800"){
                        echoReceived = true
                        val date = Date()
                        // The incoming request object is reused as the 0810 answer, with new
                        // timestamps and response code "00".
                        m[0] = "0810"
                        m[7] = SimpleDateFormat("MMddHHmmss").format(date)
                        m[11] = SimpleDateFormat("HHmmss").format(date)
                        m[12] = SimpleDateFormat("HHmmss").format(date)
                        m[13] = SimpleDateFormat("MMdd").format(date)
                        m[39] = "00"
                        m[70] = "301"
                        ch.send(m)
                        // the host sends no reply to the 0810: the next message is handed on in its place
                        return@addFilter ch.receive()
                }
            // Every message that passes this filter is cached, and responses are looked up under
            // this same key, so a request and its reply have to map to the same entry.
            cachedResponses.put(createKeyFromMessage(m), m)
            // Returning the message passes it on to whoever called receive.
            m
        }, 1)

        // A jPOS logger with the JposLogListener is attached only when Logger.shouldLog() allows
        // it.
        if(Logger.shouldLog()){
            val l = org.jpos.util.Logger()
            val listener = JposLogListener()
            l.addListener(listener)
            channel.setLogger(l, "HABARI")
        }
        try {
            channel.connect()
            // The sign-on is inside the try block, so a connect failure marks the connection for
            // purge before the exception is rethrown.
            sendSignon()

        }catch (e: IOException) {
            markForPurge = true
            throw e
        }
    }

    fun sendISORequest(message: ISOMsg): ISOMsg{
        if(!channel.isConnected){
            // A failed connect here is outside the try block, so its exception reaches the caller.
            channel.connect()
        }
        channel.send(message)
        try{
            // another thread reading this channel may have taken this reply: the filter cached it
            return channel.receive().let { if(createKeyFromMessage(it) == createKeyFromMessage(message)) it else getISOMsgFromCache(message) }
        }catch (e: SocketTimeoutException){
            // A timeout returns a clone of the request with code 68 and the response MTI. The
            // connection is not purged.
            return message.clone().let {
                it as ISOMsg
                it[39] = "68"
                it.mti = HydrogrenConnection.getResponseMti(message)
                it
            }
        }catch (e: IOException){
            println(e)
            // Any other IOException returns code 06 and marks the connection for purge.
            return message.clone().let {
                it as ISOMsg
                markForPurge = true
                it[39] = "06"
                it.mti = HydrogrenConnection.getResponseMti(message)
                it
            }
        }
    }

    // polls the response cache for up to four seconds
    private fun getISOMsgFromCache(msg: ISOMsg) : ISOMsg{
        var message: ISOMsg? = null
        val start = Date().toInstant().plusSeconds(4)
        // The loop checks the cache repeatedly without sleeping until it finds an entry or the
        // deadline passes.
        while (Date().toInstant().isBefore(start)){
            message = getResponseIfPresent(msg)
            if(message != null) break
        }
        // If no reply arrives in time, a code 68 reply is returned, with the MTI coming from
        // HydrogrenConnection.getResponseMti.
        if(message == null){
            return msg.clone().let {
                it as ISOMsg
                it[39] = "68"
                it.mti = HydrogrenConnection.getResponseMti(msg)
                it
            }
        }
        return message
    }
}
