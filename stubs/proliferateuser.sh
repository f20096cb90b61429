#!/bin/sh
# Stand-in for the product's IMADMIN_HOME/proliferateuser.sh:
# proliferateuser.sh -u ID -n writes TMP/user_insert_update.ID, the SQL that inserts or replaces
# the user's Access row, dumped from the database of the settings DB_URL, DB_USER, DB_PASSWD.
while getopts u:n opt; do
  case $opt in
    u) user=$OPTARG ;;
    n) ;;
    *) exit 2 ;;
  esac
done
[ -n "$user" ] || { echo "usage: proliferateuser.sh -u ID -n" >&2; exit 2; }
location=${DB_URL#jdbc:*://}
server=${location%%/*}
database=${location#*/}
database=${database%%\?*}
host=${server%%:*}
port=3306
[ "$server" = "$host" ] || port=${server#*:}
mkdir -p "${TMP:-/tmp}"
quoted=$(printf '%s' "$user" | sed "s/'/''/g")
mysqldump -h "$host" -P "$port" -u "$DB_USER" -p"$DB_PASSWD" --no-create-info --replace --compact \
  --skip-lock-tables --no-tablespaces --where="ID='$quoted'" "$database" "${ACCESSTBL:-Access}" \
  > "${TMP:-/tmp}/user_insert_update.$user"
