#!/usr/bin/env bash
# Stand-in for the JStorm cluster that the topology is submitted to, not part of the program: a
# single-node JStorm 2.2.1 cluster (ZooKeeper, nimbus, one supervisor) on this machine, with jars
# from Maven Central (through stubs/jstorm/pom.xml) and its settings, data, logs and pid files
# under .jstorm/ (or $BOOKER_JSTORM_HOME). Workers log to .jstorm/logs/booker-worker-*.log.
# Usage: stubs/jstorm-cluster.sh start|stop
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
. "$ROOT/stubs/common.sh"
H=${BOOKER_JSTORM_HOME:-$ROOT/.jstorm}
HOST=$(hostname)

# daemon NAME MAIN-CLASS [JVM-OPTION...]: a JStorm daemon, started with run
daemon() {
    local name=$1 main=$2
    shift 2
    run "$H" "$name" java -Xmx512m "$@" -Djstorm.home="$H" -Djstorm.log.dir="$H/logs" -Dlogfile.name="$name.log" \
        -Dlogback.configurationFile="$H/conf/jstorm.logback.xml" -cp "$H/conf:$H/lib/*" "$main"
}

start() {
    rm -rf "$H/data" "$H/zookeeper" "$H/logs"
    mkdir -p "$H/conf" "$H/logs" "$H/data" "$H/zookeeper"
    if [ ! -f "$H/lib/jstorm-core-2.2.1.jar" ]; then
        mvn -q -B -f "$ROOT/stubs/jstorm/pom.xml" dependency:copy-dependencies -DoutputDirectory="$H/lib"
    fi

    cat >"$H/conf/zoo.cfg" <<CONF
tickTime=2000
dataDir=$H/zookeeper
clientPort=2181
clientPortAddress=127.0.0.1
CONF
    cat >"$H/conf/storm.yaml" <<CONF
storm.zookeeper.servers: ["127.0.0.1"]
storm.zookeeper.port: 2181
storm.local.dir: "$H/data"
nimbus.use.ip: false
supervisor.use.ip: false
supervisor.hostname: "$HOST"
supervisor.slots.ports: [6800, 6801]
worker.gc.childopts: " -XX:+IgnoreUnrecognizedVMOptions "
worker.memory.size: 536870912
CONF
    cat >"$H/conf/jstorm.logback.xml" <<'CONF'
<configuration>
    <appender name="FILE" class="ch.qos.logback.core.FileAppender">
        <file>${jstorm.log.dir}/${logfile.name}</file>
        <encoder><pattern>%d{HH:mm:ss.SSS} [%thread] %-5level %logger{20} - %msg%n</pattern></encoder>
    </appender>
    <logger name="com.alibaba.jstorm" level="INFO"/>
    <logger name="shade.storm" level="WARN"/>
    <root level="INFO"><appender-ref ref="FILE"/></root>
</configuration>
CONF
    # nimbus refuses a host name that resolves to 127.0.0.1 alone
    echo "127.0.0.1 $HOST localhost" >"$H/conf/hosts"

    run "$H" zookeeper java -Xmx256m -Dzookeeper.jmx.log4j.disable=true -cp "$H/lib/*" org.apache.zookeeper.server.ZooKeeperServerMain \
        "$H/conf/zoo.cfg"
    wait_for 30 "ZooKeeper" sh -c "echo ruok | timeout 2 bash -c 'cat >/dev/tcp/127.0.0.1/2181'"

    daemon nimbus com.alibaba.jstorm.daemon.nimbus.NimbusServer -Djdk.net.hosts.file="$H/conf/hosts"
    wait_for 120 "nimbus" grep -q "Successfully init Monitor thread" "$H/logs/nimbus.log"
    daemon supervisor com.alibaba.jstorm.daemon.supervisor.Supervisor
    wait_for 60 "supervisor" grep -qi "Starting supervisor" "$H/logs/supervisor.log"
}

stop() {
    if [ -f "$H/nimbus.pid" ]; then
        for topology in $(ls "$H/data/supervisor/stormdist" 2>/dev/null | sed -E 's/-[0-9]+-[0-9]+$//' | sort -u); do
            java -Dstorm.conf.file="$H/conf/storm.yaml" -cp "$H/conf:$H/lib/*" backtype.storm.command.kill_topology "$topology" 1 \
                >>"$H/logs/kill.out" 2>&1 && echo "topology $topology killed" || true
        done
    fi
    # workers outlive the supervisor: give it time to end them, then end what is left
    for ((i = 0; i < 60 && $(ls "$H"/data/workers/*/pids/* 2>/dev/null | wc -l) > 0; i++)); do sleep 0.5; done
    for pidfile in "$H"/data/workers/*/pids/*; do
        [ -e "$pidfile" ] && kill -9 "$(basename "$pidfile")" 2>/dev/null && echo "worker $(basename "$pidfile") ended" || true
    done
    for name in supervisor nimbus zookeeper; do
        stop_pid "$H" "$name"
    done
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
