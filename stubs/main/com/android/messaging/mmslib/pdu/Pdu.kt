// Stands in for the MMS PDU library com.android.messaging.mmslib.pdu (served by no registry):
// each name hands on to the framework's own PDU class of the same name in android-all.
package com.android.messaging.mmslib.pdu

typealias EncodedStringValue = com.google.android.mms.pdu.EncodedStringValue
typealias GenericPdu = com.google.android.mms.pdu.GenericPdu
typealias MultimediaMessagePdu = com.google.android.mms.pdu.MultimediaMessagePdu
typealias NotificationInd = com.google.android.mms.pdu.NotificationInd
typealias PduBody = com.google.android.mms.pdu.PduBody
typealias PduComposer = com.google.android.mms.pdu.PduComposer
typealias PduParser = com.google.android.mms.pdu.PduParser
typealias PduPart = com.google.android.mms.pdu.PduPart
typealias RetrieveConf = com.google.android.mms.pdu.RetrieveConf
typealias SendConf = com.google.android.mms.pdu.SendConf
typealias SendReq = com.google.android.mms.pdu.SendReq
