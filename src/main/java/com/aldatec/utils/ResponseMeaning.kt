/*
 * Maps two-character ISO 8583 response codes, such as the value in field 39, to short English
 * descriptions. The lookup falls back to "Error" for any code that has no entry. Both overloads
 * end in the same string-keyed lookup.
 */
package com.aldatec.utils

object ResponseMeaning {


 /**
  * Keys are exact two-character strings. Ranges such as 45–50, 69–74, 79–89 and 99 have no entry,
  * so those codes map to "Error".
  */
 val meanings: HashMap<String, String> = hashMapOf<String, String>(
  Pair("00", "Approved/Successful"),
  Pair("01", "Refer to card issuer"),
  Pair("02", "Refer to card issuer, special condition"),
  Pair("03", "Invalid merchant"),
  Pair("04", "Pick-up card"),
  Pair("05", "Do not honor"),
  Pair("06", "Error/No response"),
  Pair("07", "Pick-up card, special condition"),
  Pair("08", "Honor with identification"),
  Pair("09", "Request in progress"),
  Pair("10", "Approved, partial"),
  Pair("11", "Approved, VIP"),
  Pair("12", "Invalid transaction"),
  Pair("13", "Invalid amount"),
  Pair("14", "Invalid card number"),
  Pair("15", "No such issuer"),
  Pair("16", "Approved, update track 3"),
  Pair("17", "Customer cancellation"),
  Pair("18", "Customer dispute"),
  Pair("19", "Re-enter transaction"),
  Pair("20", "Invalid response"),
  Pair("21", "No action taken"),
  Pair("22", "Suspected malfunction"),
  Pair("23", "Unacceptable transaction fee"),
  Pair("24", "File update not supported"),
  Pair("25", "Unable to locate record"),
  Pair("26", "Duplicate record"),
  Pair("27", "File update edit error"),
  Pair("28", "File update file locked"),
  Pair("29", "File update failed"),
  Pair("30", "Format error"),
  Pair("31", "Bank not supported"),
  Pair("32", "Completed partially"),
  Pair("33", "Expired card, pick-up"),
  Pair("34", "Suspected fraud, pick-up"),
  Pair("35", "Contact acquirer, pick-up"),
  Pair("36", "Restricted card, pick-up"),
  Pair("37", "Call acquirer security, pick-up"),
  Pair("38", "PIN tries exceeded, pick-up"),
  Pair("39", "No credit account"),
  Pair("40", "Function not supported"),
  Pair("41", "Lost card"),
  Pair("42", "No universal account"),
  Pair("43", "Stolen card"),
  Pair("44", "No investment account"),
  Pair("51", "Not sufficient funds"),
  Pair("52", "No check account"),
  Pair("53", "No savings account"),
  Pair("54", "Expired card"),
  Pair("55", "Incorrect PIN"),
  Pair("56", "No card record"),
  Pair("57", "Transaction not permitted to cardholder"),
  Pair("58", "Transaction not permitted on terminal"),
  Pair("59", "Suspected fraud"),
  Pair("60", "Contact acquirer"),
  Pair("61", "Exceeds withdrawal limit"),
  Pair("62", "Restricted card"),
  Pair("63", "Security violation"),
  Pair("64", "Original amount incorrect"),
  Pair("65", "Exceeds withdrawal frequency"),
  Pair("66", "Call acquirer security"),
  Pair("67", "Hard capture"),
  Pair("68", "Response received too late"),
  Pair("75", "PIN tries exceeded"),
  Pair("77", "Intervene, bank approval required"),
  Pair("78", "Intervene, bank approval required for partial amount"),
  Pair("90", "Cut-off in progress"),
  Pair("91", "Issuer or switch inoperative"),
  Pair("92", "Routing error"),
  Pair("93", "Violation of law"),
  Pair("94", "Duplicate transaction"),
  Pair("95", "Reconcile error"),
  Pair("96", "System malfunction"),
  Pair("97", "No Response Received"),
  Pair("98", "Exceeds cash limit")
 )

 /**
  * Looks up the exact string, with no trimming or padding. "05" returns "Do not honor", but "5" or
  * " 05" returns "Error". An empty string also returns "Error".
  */
 fun getMeaning(field:String):String{

  // The elvis operator turns a missing key into "Error", so callers never receive null.
  return meanings[field] ?: "Error"
 }

 /**
  * Converts the number with toString, which drops leading zeros. Passing 5 looks up "5" and
  * returns "Error", and passing 0 also gives "Error". Only values 10 and up can match, for example
  * 51 gives "Not sufficient funds".
  */
 fun getMeaning(field:Int):String{

  return getMeaning(field.toString())
 }
}
