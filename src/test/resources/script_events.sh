#!/bin/bash
# Script for the script handler test: appends "<event> <seqno> <rba> <first body line>" to the
# file named by its first argument; with "stop" as second argument it answers ABEND to an op.
echo "$1 $2 $3 $(head -1)" >> "$4"
[ "$5" = stop ] && [ "$1" = "$GG_OP" ] && exit $GG_ABEND
exit $GG_OK
