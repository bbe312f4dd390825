/*
 * String helpers that parse dates, keep only the digits of phone numbers, mask card numbers and
 * names, and build logo URLs. The parsers catch their errors and return null instead of throwing.
 * The top-level functions at the end wrap the extensions for Java callers; JvmName gives them
 * static names distinct from the extensions, which would otherwise compile to the same signatures.
 */
package com.fenbenor.extension

import android.annotation.SuppressLint
import com.google.gson.internal.bind.util.ISO8601Utils
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

@SuppressLint("SimpleDateFormat")
fun String.toCustomTime(fmt:String):Date?{
    var retDate:Date? = null
    try {
        val pattern = fmt
        val format = SimpleDateFormat(pattern)
        retDate = format.parse(this)
    }catch (ex:Exception){
        ex.printStackTrace()
    }
    return retDate
}
/**
 * 格式化号码
 */
fun String.phoneNumberFmt():String{
    // Keeps digits only, then drops leading zeros: "(010) 555" becomes "010555", then "10555".
    // Input with no digits, or only zeros, gives "".
    var newString = ""
    for(c in this){
        if("0123456789".contains(c))
            newString+=c
    }
    //去前导0
    var v = ""
    for((i,c) in newString.withIndex()){
        if (c!='0'){
            v = newString.substring(i,newString.length)
            break
        }
    }

    return v
}
/**
 * 格式化卡号，只显示后4位，其他位用*代替
 */
fun String.toBankNo():String{
    // Input shorter than 6 characters gives the "未设置" label; "12345678" becomes "****5678".
    if(this.length<6)
        return "未设置"
    var newString = ""
    for((i,c) in this.withIndex()){
        newString+=(if(this.length-i>4) "*" else c)
    }
    return newString
}
/**
 * 将ISO 8601或yyyy-MM-dd格式的日期字符串转为Date
 */
@SuppressLint("SimpleDateFormat")
fun String.toDate():Date?{
    // Formats are tried in order and the first successful parse wins: UTC with milliseconds, UTC
    // without them, nine fraction digits with an offset, then a bare date in the default zone.
    try {
        val pattern = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        val format = SimpleDateFormat(pattern)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.parse(this)
    }catch (ex:Exception){

    }

    try{
        val pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'"
        val format1 = SimpleDateFormat(pattern)
        format1.timeZone = TimeZone.getTimeZone("UTC")
        return format1.parse(this)
    }catch (ex:Exception){

    }

    try{

        val format1 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSSSSX")
        return format1.parse(this)
    }catch (ex:Exception){
        ex.printStackTrace()
    }

    try{
        val pattern = "yyyy-MM-dd"
        val format1 = SimpleDateFormat(pattern)
        return format1.parse(this)
    }catch (ex:Exception){
        ex.printStackTrace()
    }

    return null
}

fun String.toHeadImg():String{
    // Input shorter than 3 characters gets a fixed default logo URL.
    if(this.length<3) return "https://b.s.media.example/logo.cover.1024.jpg-sq.200"
    val headImg = this.replace("http:","https:")
    // Absolute URLs are returned with http: upgraded to https:. Any other value is treated as a
    // path under the "cashier.server" property's /media, or a default host, and gets a "-sq.200"
    // suffix.
    return if(headImg.startsWith("http")){
        headImg
    }else{
        "${System.getProperty("cashier.server")?.let { "$it/media" } ?: "https://c.s.media.example"}/${this}-sq.200" // the setting: its server holds the files
    }
}
/**
 * 隐藏名字，除最后一个字外用*代替
 */
fun String.toTrueName():String{
    // Example: "张三" becomes "*三"; strings shorter than 2 characters give "未设置".
    if(this.length<2) return "未设置"
    var newString = ""
    for((i,c) in this.withIndex()){
        newString+=(if(this.length-i>1) "*" else c)
    }
    return newString
}

fun String.isoDate():Date?{
    // Throws a ParseException on bad input; toIsoDate catches it and returns null.
    return ISO8601Utils.parse(this, ParsePosition(0))
}

/**
 * ISO 8601 text (with its zone, "Z" being UTC) to a Date; null when it does not parse.
 */
fun String.toIsoDate(): Date? {
    return try {
        isoDate()
    } catch (ex: Exception) {
        null
    }
}

@JvmName("toIsoDateOf")
fun toIsoDate(text: String): Date? = text.toIsoDate()

fun String.toPhoneNumberFmt(): String = phoneNumberFmt()

@JvmName("toPhoneNumberFmtOf")
fun toPhoneNumberFmt(text: String): String = text.phoneNumberFmt()
