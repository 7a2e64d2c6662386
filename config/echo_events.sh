#!/bin/bash
# Sample script for the script handler: called once per message as
#   echo_events.sh <event> <seqno> <rba> [args...]   with the message body on stdin.
# Prints one summary line per message and answers OK (exit $GG_OK).
event=$1 seqno=$2 rba=$3; shift 3
body=$(cat)
case "$event" in
    "$GG_INIT")    echo "script: init, $(printf '%s\n' "$body" | grep -c .) properties, args: $*" ;;
    "$GG_OP")      echo "script: op at $seqno/$rba: $body" ;;
    "$GG_META")    echo "script: meta: $(printf '%s\n' "$body" | head -1)" ;;
    *)             echo "script: $event at $seqno/$rba" ;;
esac
exit $GG_OK
