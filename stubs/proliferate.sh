#!/bin/sh
# Stand-in for the product's DOTCOM_HOME/proliferate.sh, which distributes a file to the other devices:
# proliferate.sh -f FILE [-r DEVICE -a ARG ...] records each request as one line
# (the file, the device or "all", the arguments) in proliferate.queue beside this script.
device=all
args=
while getopts f:r:a: opt; do
  case $opt in
    f) file=$OPTARG ;;
    r) device=$OPTARG ;;
    a) args="$args $OPTARG" ;;
    *) exit 2 ;;
  esac
done
[ -n "$file" ] || { echo "usage: proliferate.sh -f FILE [-r DEVICE -a ARG ...]" >&2; exit 2; }
echo "file=$file device=$device args=${args# }" >> "$(dirname "$0")/proliferate.queue"
