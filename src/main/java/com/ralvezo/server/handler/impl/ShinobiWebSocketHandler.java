/*
 * Tracks WebSocket clients in static maps shared by every handler instance and relays text frames
 * between them and the rest of the server. Incoming JSON frames are parsed into MessageInDto:
 * register binds a verified session to the channel, registerpublic adds the channel to the
 * broadcast set, and message content from a registered channel is queued. Other code drains the
 * queue with getInMessage, and it sends to one session with addOutMessage or to all public
 * channels with broadcast. closeChannel removes a channel from every map when it fails or
 * unregisters.
 */
package com.ralvezo.server.handler.impl;

import com.google.gson.Gson;
import com.ralvezo.server.dto.MessageInDto;
import com.ralvezo.server.dto.MessageOutDto;
import com.shinobiutil.security.ShinobiContext;
import com.shinobiutil.util.ServerConst;
import com.shinobiutil.util.ShinobiUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class ShinobiWebSocketHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
	/**
	 * Key is ServerConst.SNBSESSION followed by the session id; a later register for the same
	 * session replaces the earlier channel.
	 */
	private static final Map<String, Channel> authenClients = new ConcurrentHashMap<>();
	private static final Map<Channel,String> authenChannels = new ConcurrentHashMap<>();
	/**
	 * Channels that sent registerpublic, mapped to their registration time as text; broadcast
	 * writes to these.
	 */
	private static final Map<Channel,String> publicChannels = new ConcurrentHashMap<>();
	/**
	 * Inbound message contents are appended at the tail and popped from the head by getInMessage,
	 * so they come out in arrival order.
	 */
	private static final Deque<String> IN_QUEUE = new ConcurrentLinkedDeque<>();
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception
    {
        if (frame instanceof TextWebSocketFrame)
        {
            String request = ((TextWebSocketFrame) frame).text();
            Gson gson = new Gson();            
            MessageInDto messageInDto = gson.fromJson(request, MessageInDto.class);
            
            String type = messageInDto.getType();
            if("message".equals(type)){
            	
            	// containsValue scans all registered channels; messages from a channel without a
            	// registered session are dropped silently.
            	if(authenClients.containsValue(ctx.channel())){
                	IN_QUEUE.add(messageInDto.getContent());	
                }	
            	
            } else if ("register".equals(type)){
            	String sessionid = messageInDto.getContent();            	
            	// A null context means the session id is not recognised, and the register request
            	// is ignored.
            	ShinobiContext context = ShinobiUtil.getAuthenContext(sessionid);
            	if(context != null){
            		// Both maps are written together so closeChannel can find the key from the
            		// channel. A session this channel registered before is released first.
            		String oldSessionid = authenChannels.get(ctx.channel());
            		if(oldSessionid != null){
            			authenClients.remove(oldSessionid, ctx.channel());
            		}
            		authenClients.put(ServerConst.SNBSESSION + sessionid, ctx.channel());	
            		authenChannels.put(ctx.channel(), ServerConst.SNBSESSION + sessionid);
            	}
            } else if ("registerpublic".equals(type)){//register public
            	publicChannels.put(ctx.channel(), String.valueOf(new Date()));
            }
        }
        else
        {
            String message = "unsupported frame type: " + frame.getClass().getName();
            // The exception reaches exceptionCaught, which removes and closes the channel.
            throw new UnsupportedOperationException(message);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    	super.exceptionCaught(ctx, cause);
    	// closeChannel can run both here and from channelUnregistered; its removals do nothing the
    	// second time.
    	closeChannel(ctx);
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
    	super.channelUnregistered(ctx);
    	closeChannel(ctx);
    }
    
    private void closeChannel(ChannelHandlerContext ctx) {
    	String sessionid = authenChannels.get(ctx.channel());
    	// The entry goes only while it still names this channel: the session may have
    	// registered again on a new connection, e.g. after a page reload.
    	if(sessionid != null){
    		authenClients.remove(sessionid, ctx.channel());	
    	}    	
    	authenChannels.remove(ctx.channel());
    	publicChannels.remove(ctx.channel());
    	ctx.close();
    }
    
    public static void broadcast(String message){
    	for(Map.Entry<Channel, String> entry : publicChannels.entrySet()){
    		// A new frame is built for each channel, since each write consumes the frame it is
    		// given.
    		entry.getKey().writeAndFlush(new TextWebSocketFrame(message));
    	}    	
    }
    
    public static void addOutMessage(MessageOutDto outMessage){
    	// The session id must already carry the SNBSESSION prefix to match a key in authenClients;
    	// an unknown or closed session drops the message.
    	Channel channel = authenClients.get(outMessage.getSessionid());
    	
    	if(channel != null){
    		channel.writeAndFlush(new TextWebSocketFrame(outMessage.getContent()));
    	}	    			
    }
    public static List<String> getInMessage(){
    	List<String> result = new ArrayList<>();
    	// Returns an empty list when nothing is queued; each call removes what it returns, so each
    	// message is handed out once.
    	while(!IN_QUEUE.isEmpty()){
    		result.add(IN_QUEUE.pop());
    	}
    	
    	return result;
    }

}
