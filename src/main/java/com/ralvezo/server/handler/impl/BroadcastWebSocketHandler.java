/*
 * Keeps one registry of WebSocket channels that have announced themselves, shared by every handler
 * instance because the map is static, and pushes text to all of them. Each incoming text frame is
 * parsed as JSON into MessageInDto, and a "register" type adds the sending channel with a
 * timestamp string as its value. broadcast writes the given text to every registered channel. On
 * an error or when the channel is unregistered, closeChannel drops it from the registry and closes
 * it.
 */
package com.ralvezo.server.handler.impl;

import com.google.gson.Gson;
import com.ralvezo.server.dto.MessageInDto;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.util.Date;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

public final class BroadcastWebSocketHandler extends SimpleChannelInboundHandler<WebSocketFrame> {
  //WebSocket연결된 클라이언트 체널리스트 END Point
  private static final Map<Channel, String> clientChannels = new ConcurrentHashMap<>();
  final static private Deque<String> IN_QUEUE = new ConcurrentLinkedDeque<>();
  @Override
  protected void channelRead0(ChannelHandlerContext ctx, WebSocketFrame frame) throws Exception {
    if (frame instanceof TextWebSocketFrame) {
      String request = ((TextWebSocketFrame) frame).text();
      Gson gson = new Gson();
      // Malformed JSON makes Gson throw here, and Netty passes that to exceptionCaught below,
      // which closes the channel.
      MessageInDto messageInDto = gson.fromJson(request, MessageInDto.class);
      if("register".equals(messageInDto.getType())) {
        // Registering twice from one channel keeps a single entry and only replaces its timestamp.
        clientChannels.put(ctx.channel(), String.valueOf(new Date()));
      }
    }
  }

  @Override
  public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    // The super call forwards the error to the next handler before this channel is removed and
    // closed.
    super.exceptionCaught(ctx, cause);
    this.closeChannel(ctx);
  }

  @Override
  public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
    super.channelUnregistered(ctx);
    this.closeChannel(ctx);
  }


  /**
   * Callable from any thread; the concurrent map lets registrations and removals run during the
   * loop without a ConcurrentModificationException.
   */
  public static void broadcast(final String message) {
    //단순히 한개소스로 전체 체널에 write 함.
    for(Map.Entry<Channel, String> entry: clientChannels.entrySet()) {
      Channel channel = entry.getKey();
      // Each channel gets its own frame because a written frame is reference-counted and released
      // by the write, so one instance cannot go to several channels.
      channel.writeAndFlush(new TextWebSocketFrame(message));
    }
  }

  /**
   * Both error and unregister paths may call this for the same channel; removing an absent key
   * does nothing.
   */
  private void closeChannel(final ChannelHandlerContext ctx) {
    clientChannels.remove(ctx.channel());
    ctx.close();
  }
}
