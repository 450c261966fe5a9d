/*
 * Holds the fields of a DNSResponse and builds one from a Message. Each getNext call takes the
 * following value, so the read order in fromMessage must match the order the message was written
 * in.
 */
package com.syrorio.shelp.common;

import valriza.message.Message;

public class DNSTypes {

    public static class DNSResponse{
        public int version;
        public String code;
        public boolean success=false;
        public String reason;
        /**
         * Boxed, but fromMessage fills it from getNextInt, so it is non-null after parsing.
         */
        public Integer reasonCode;
        public String url;

        //parse
        static public DNSResponse fromMessage( Message message){
           DNSResponse response=new DNSResponse();
           response.version= message.getNextInt();
           response.code= message.getNextString();
           response.success= message.getNextBoolean();
           response.reason= message.getNextString();
           response.reasonCode=message.getNextInt();
           response.url=message.getNextString();
            return response;
        }


    }


}
