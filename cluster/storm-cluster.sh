#!/usr/bin/env bash
# Starts or stops a single-node Storm cluster on loopback (cluster/storm.yaml): a development ZooKeeper,
# Nimbus, a supervisor and a DRPC server, one JVM each, run from storm-core's own jar. Build first with
# `mvn -B package`: the classpath is cluster/, the project's jar and the dependencies in target/lib/.
# Usage: cluster/storm-cluster.sh start|stop
set -u
cd "$(dirname "$0")/.."
run=target/storm-cluster
daemons="command.dev_zookeeper daemon.nimbus daemon.supervisor daemon.drpc"

answers() {
    (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null
}

start() {
    jar=$(ls target/libstorm-*.jar 2>/dev/null | head -n 1)
    [ -n "$jar" ] || { echo "no jar in target/: run mvn -B package first" >&2; exit 1; }
    [ ! -e "$run" ] || { echo "$run exists: the cluster is running, or stop it first" >&2; exit 1; }
    rm -rf target/storm-local target/dev-zookeeper
    mkdir -p "$run"
    for daemon in $daemons; do
        nohup java -cp "cluster:$jar:target/lib/*" -Dstorm.home="$PWD/$run" -Dstorm.log.dir="$PWD/$run" \
            "backtype.storm.$daemon" > "$run/${daemon#*.}.log" 2>&1 < /dev/null &
        echo $! > "$run/${daemon#*.}.pid"
        if [ "$daemon" = command.dev_zookeeper ]; then
            wait_for 2181
        fi
    done
    wait_for 6627 && wait_for 3772 && echo "Storm cluster started: Nimbus 6627, DRPC 3772, logs in $run/"
}

wait_for() {
    for _ in $(seq 120); do
        answers "$1" && return 0
        sleep 1
    done
    echo "port $1 does not answer; see the logs in $run/" >&2
    stop
    exit 1
}

end_pid() {
    kill "$1" 2>/dev/null || return 0
    for _ in $(seq 20); do
        kill -0 "$1" 2>/dev/null || return 0
        sleep 0.5
    done
    kill -9 "$1" 2>/dev/null
}

stop() {
    # the supervisor goes first so that it starts no worker again; each worker's pid names a file
    [ -e "$run/supervisor.pid" ] && end_pid "$(cat "$run/supervisor.pid")"
    for worker in target/storm-local/workers/*/pids/*; do
        [ -e "$worker" ] && end_pid "${worker##*/}"
    done
    for daemon in "$run"/*.pid; do
        [ -e "$daemon" ] && end_pid "$(cat "$daemon")"
    done
    rm -rf "$run"
    echo "Storm cluster stopped"
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
