/*
 * main serves on the port given as the first argument and blocks until the server terminates.
 * MESSAGES is static, so every stream and every server in the JVM appends to the same map.
 */
package pubsublite;

import io.grpc.Server;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.cloud.pubsublite.proto.AdminServiceGrpc;
import com.google.cloud.pubsublite.proto.Cursor;
import com.google.cloud.pubsublite.proto.GetTopicPartitionsRequest;
import com.google.cloud.pubsublite.proto.InitialPublishResponse;
import com.google.cloud.pubsublite.proto.MessagePublishResponse;
import com.google.cloud.pubsublite.proto.PubSubMessage;
import com.google.cloud.pubsublite.proto.PublishRequest;
import com.google.cloud.pubsublite.proto.PublishResponse;
import com.google.cloud.pubsublite.proto.PublisherServiceGrpc;
import com.google.cloud.pubsublite.proto.TopicPartitions;

/**
 * STAND-IN for Google Cloud Pub/Sub Lite, which cannot be reached here: a gRPC server on loopback that
 * implements only what the publishing client calls, AdminService/GetTopicPartitions (one partition a
 * topic) and the PublisherService/Publish stream. It keeps the messages of each topic partition with
 * increasing offsets, answers each publish with the cursor of its first message, and prints each message.
 * Run: java -cp 'target/classes:target/lib/*' pubsublite.PubSubLiteServer PORT
 */
public class PubSubLiteServer {
    /** The messages received, by "topic path/partition", in offset order. */
    public static final Map<String, List<PubSubMessage>> MESSAGES = new ConcurrentHashMap<>();

    public static Server start(int port) throws IOException {
        return NettyServerBuilder.forAddress(new InetSocketAddress("127.0.0.1", port)).addService(new AdminServiceGrpc.AdminServiceImplBase() {
            @Override
            public void getTopicPartitions(GetTopicPartitionsRequest request, StreamObserver<TopicPartitions> response) {
                // Every topic, whatever its name, gets one partition here, whereas the real
                // AdminService reports the partition count the topic was configured with.
                response.onNext(TopicPartitions.newBuilder().setPartitionCount(1).build());
                response.onCompleted();
            }
        }).addService(new PublisherServiceGrpc.PublisherServiceImplBase() {
            @Override
            public StreamObserver<PublishRequest> publish(StreamObserver<PublishResponse> response) {
                return new StreamObserver<>() {
                    private String partition;

                    public void onNext(PublishRequest request) {
                        if (request.hasInitialRequest()) {
                            partition = request.getInitialRequest().getTopic() + "/" + request.getInitialRequest().getPartition();
                            response.onNext(PublishResponse.newBuilder().setInitialResponse(InitialPublishResponse.getDefaultInstance()).build());
                            return;
                        }
                        List<PubSubMessage> messages = request.getMessagePublishRequest().getMessagesList();
                        List<PubSubMessage> stored = MESSAGES.computeIfAbsent(partition, p -> new ArrayList<>());
                        long first;
                        synchronized (stored) {
                            first = stored.size();
                            stored.addAll(messages);
                        }
                        for (int i = 0; i < messages.size(); i++) {
                            System.out.printf("topic=%s offset=%d key=%s data=%s%n", partition, first + i, messages.get(i).getKey().toStringUtf8(),
                                    messages.get(i).getData().toStringUtf8());
                        }
                        response.onNext(PublishResponse.newBuilder().setMessageResponse(MessagePublishResponse.newBuilder()
                                .addCursorRanges(MessagePublishResponse.CursorRange.newBuilder().setStartCursor(Cursor.newBuilder().setOffset(first))
                                        .setStartIndex(0).setEndIndex(messages.size())))
                                .build());
                    }

                    public void onError(Throwable error) {
                    }

                    public void onCompleted() {
                        response.onCompleted();
                    }
                };
            }
        }).build().start();
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0])).awaitTermination();
    }
}
