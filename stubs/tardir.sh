#!/bin/sh
# Stand-in for the product's DOTCOM_HOME/tardir.sh: tardir.sh -f FOLDER -t TAR tars the folder.
while getopts f:t: opt; do
  case $opt in
    f) folder=$OPTARG ;;
    t) tarfile=$OPTARG ;;
    *) exit 2 ;;
  esac
done
[ -d "$folder" ] && [ -n "$tarfile" ] || { echo "usage: tardir.sh -f FOLDER -t TAR" >&2; exit 2; }
mkdir -p "$(dirname "$tarfile")"
tar -cf "$tarfile" -C "$folder" .
