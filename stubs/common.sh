# Helpers shared by stubs/services.sh and stubs/jstorm-cluster.sh (sourced, not run).

# run DIR NAME COMMAND...: in the background, output to DIR/logs/NAME.out, pid to DIR/NAME.pid
run() {
    local dir=$1 name=$2
    shift 2
    nohup "$@" >"$dir/logs/$name.out" 2>&1 &
    echo $! >"$dir/$name.pid"
}

# wait_for SECONDS WHAT COMMAND...: until COMMAND succeeds
wait_for() {
    local seconds=$1 what=$2
    shift 2
    for ((i = 0; i < seconds * 2; i++)); do
        if "$@" >/dev/null 2>&1; then
            echo "$what is up"
            return 0
        fi
        sleep 0.5
    done
    echo "$what did not come up" >&2
    return 1
}

# stop_pid DIR NAME: ends the process in DIR/NAME.pid, waiting up to 20 s before killing it
stop_pid() {
    local pidfile=$1/$2.pid pid
    if [ -f "$pidfile" ]; then
        pid=$(cat "$pidfile")
        kill "$pid" 2>/dev/null || true
        for ((i = 0; i < 40 && $(kill -0 "$pid" 2>/dev/null && echo 1 || echo 0); i++)); do sleep 0.5; done
        kill -9 "$pid" 2>/dev/null || true
        rm -f "$pidfile"
        echo "$2 stopped"
    fi
}
