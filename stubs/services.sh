#!/usr/bin/env bash
# Stand-in servers for the local run and the tests, not part of the program: a Redis master and a
# Sentinel watching it (Debian's redis-server and redis-sentinel), the RocketMQ 3.2.6 name server
# and broker (from Maven Central, through stubs/rocketmq/pom.xml), and, standing in for the ONS
# address server, an HTTP server (python3) that answers the name server's address at
# http://127.0.0.1:8080/nsaddr; all on 127.0.0.1, with their data, logs and pid files under
# .services/ (or $BOOKER_SERVICES_DIR).
# Usage: stubs/services.sh start|stop
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
. "$ROOT/stubs/common.sh"
S=${BOOKER_SERVICES_DIR:-$ROOT/.services}
PROPS=$ROOT/src/main/resources/booker.properties
prop() { grep -E "^$1=" "$PROPS" | cut -d= -f2-; }

REDIS_PORT=6379
SENTINEL_PORT=$(prop redis.sentinels | cut -d: -f2)
NAMESRV=$(prop mq.namesrv.addr)
ONS_ADDR_PORT=8080
PASSWORD=$(prop redis.password)
MASTER=$(prop sentinels.master.name)

install() {
    if ! command -v redis-server >/dev/null || ! command -v redis-sentinel >/dev/null; then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq redis-server redis-sentinel >/dev/null
    fi
    if [ ! -f "$S/lib/rocketmq-broker-3.2.6.jar" ]; then
        mvn -q -B -f "$ROOT/stubs/rocketmq/pom.xml" dependency:copy-dependencies -DoutputDirectory="$S/lib"
    fi
}

start() {
    mkdir -p "$S/logs" "$S/redis" "$S/conf" "$S/store"
    install

    cat >"$S/redis.conf" <<CONF
bind 127.0.0.1
port $REDIS_PORT
dir $S/redis
requirepass $PASSWORD
masterauth $PASSWORD
save ""
appendonly no
CONF
    run "$S" redis redis-server "$S/redis.conf"
    wait_for 20 "Redis" redis-cli -p $REDIS_PORT -a "$PASSWORD" --no-auth-warning ping

    cat >"$S/sentinel.conf" <<CONF
bind 127.0.0.1
port $SENTINEL_PORT
dir $S/redis
sentinel monitor $MASTER 127.0.0.1 $REDIS_PORT 1
sentinel auth-pass $MASTER $PASSWORD
CONF
    run "$S" sentinel redis-sentinel "$S/sentinel.conf"
    wait_for 20 "Sentinel" sh -c "redis-cli -p $SENTINEL_PORT sentinel get-master-addr-by-name $MASTER | grep -q 127.0.0.1"

    for server in namesrv broker tools; do
        cat >"$S/conf/logback_$server.xml" <<CONF
<configuration>
    <appender name="FILE" class="ch.qos.logback.core.FileAppender">
        <file>$S/logs/$server.log</file>
        <encoder><pattern>%d %-5level %logger - %msg%n</pattern></encoder>
    </appender>
    <root level="WARN"><appender-ref ref="FILE"/></root>
</configuration>
CONF
    done
    echo "listenPort=${NAMESRV##*:}" >"$S/namesrv.properties"
    cat >"$S/broker.properties" <<CONF
brokerClusterName=DefaultCluster
brokerName=booker-broker
brokerId=0
namesrvAddr=$NAMESRV
brokerIP1=127.0.0.1
brokerIP2=127.0.0.1
autoCreateTopicEnable=true
autoCreateSubscriptionGroup=true
storePathRootDir=$S/store
storePathCommitLog=$S/store/commitlog
mapedFileSizeCommitLog=16777216
CONF
    local java=(java -Xmx512m "-Drocketmq.home.dir=$S" --add-opens java.base/java.nio=ALL-UNNAMED
        --add-opens java.base/jdk.internal.ref=ALL-UNNAMED -cp "$S/lib/*")
    run "$S" namesrv "${java[@]}" com.alibaba.rocketmq.namesrv.NamesrvStartup -c "$S/namesrv.properties"
    wait_for 60 "RocketMQ name server" grep -q "boot success" "$S/logs/namesrv.out"
    run "$S" broker "${java[@]}" com.alibaba.rocketmq.broker.BrokerStartup -c "$S/broker.properties"
    wait_for 60 "RocketMQ broker" grep -q "boot success" "$S/logs/broker.out"

    # topics made before the first send are seen by consumers at once
    : >"$S/logs/mqadmin.out"
    for topic in $(prop mq.trade.topic) $(prop mq.reply.topic); do
        "${java[@]}" com.alibaba.rocketmq.tools.command.MQAdminStartup updateTopic -n "$NAMESRV" -c DefaultCluster -t "$topic" \
            >>"$S/logs/mqadmin.out" 2>&1
    done
    echo "topics $(prop mq.trade.topic) and $(prop mq.reply.topic) created"

    # for ons-client: -Dcom.aliyun.openservices.ons.addr.internal (and .internet)=http://127.0.0.1:8080/nsaddr
    mkdir -p "$S/www"
    echo "$NAMESRV" >"$S/www/nsaddr"
    run "$S" nsaddr python3 -m http.server $ONS_ADDR_PORT --bind 127.0.0.1 --directory "$S/www"
    wait_for 20 "ONS address server" sh -c "curl -sf http://127.0.0.1:$ONS_ADDR_PORT/nsaddr | grep -q $NAMESRV"
}

stop() {
    for name in nsaddr broker namesrv sentinel redis; do
        stop_pid "$S" "$name"
    done
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
