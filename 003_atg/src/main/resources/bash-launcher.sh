%1$s
# Launcher written by the script handler on %2$s (JVM %3$s).
# The handler writes framed messages to this launcher's stdin: an event name (%5$s, %6$s, %7$s,
# %8$s, %9$s, %10$s, %11$s or %12$s), the position's seqno and rba, then body lines up to a line
# holding only the end-of-transmission character. For each message the user script runs as
#     <script> <event> <seqno> <rba> [handler args ...]
# with the body on its stdin, and answers with its exit code: $GG_OK continues, $GG_REDO runs it
# again on the same message, $GG_ABEND or $GG_ABORT (or any other code) stops the launcher.
SCRIPT='%4$s'
EOT='%13$s'
export GG_OK=%14$s GG_ABEND=%15$s GG_REDO=%16$s GG_ABORT=%17$s
export GG_INIT='%5$s' GG_TXBEGIN='%6$s' GG_OP='%7$s' GG_TXCOMMIT='%8$s' GG_TXROLLBACK='%9$s'
export GG_META='%10$s' GG_REPORT='%11$s' GG_DESTROY='%12$s'

DEBUG=0
if [ "$1" = "-debug" ]; then DEBUG=1; shift; fi

status_name() {
    case "$1" in
        $GG_OK) echo OK ;; $GG_ABEND) echo ABEND ;; $GG_REDO) echo REDO ;; $GG_ABORT) echo ABORT ;;
        *) echo "UNKNOWN" ;;
    esac
}

while IFS= read -r event; do
    IFS= read -r seqno
    IFS= read -r rba
    body=""
    while IFS= read -r line && [ "$line" != "$EOT" ]; do
        body="$body$line"$'\n'
    done
    while :; do
        printf '%%s' "$body" | "$SCRIPT" "$event" "$seqno" "$rba" "$@"
        rc=$?
        [ $DEBUG = 1 ] && echo "launcher: event=$event seqno=$seqno rba=$rba => $(status_name $rc) ($rc)" >&2
        [ "$rc" = "$GG_REDO" ] || break
    done
    if [ "$rc" != "$GG_OK" ]; then
        echo "launcher: script answered $(status_name $rc) ($rc) to $event at $seqno/$rba; stopping" >&2
        exit $rc
    fi
    [ "$event" = "$GG_DESTROY" ] && break
done
exit $GG_OK
