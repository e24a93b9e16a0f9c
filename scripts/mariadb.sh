#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it on 127.0.0.1,
# and creates the databases, the user and the schema when they are not there.
set -e
here=$(cd "$(dirname "$0")/.." && pwd)
if ! command -v mysqld >/dev/null 2>&1 && ! command -v mariadbd >/dev/null 2>&1; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mysqladmin --protocol=socket -uroot ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
	(mysqld_safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
	for i in $(seq 1 60); do
		mysqladmin --protocol=socket -uroot ping >/dev/null 2>&1 && break
		sleep 1
	done
fi
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS chx CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS chx2 CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'chx'@'127.0.0.1' IDENTIFIED BY 'chx';
CREATE USER IF NOT EXISTS 'chx'@'localhost' IDENTIFIED BY 'chx';
GRANT ALL ON chx.* TO 'chx'@'127.0.0.1';
GRANT ALL ON chx2.* TO 'chx'@'127.0.0.1';
GRANT ALL ON chx.* TO 'chx'@'localhost';
GRANT ALL ON chx2.* TO 'chx'@'localhost';
SQL
if [ -z "$(mysql -uroot -N chx -e "show tables like 'keytable'")" ]; then
	mysql -uroot chx < "$here/src/main/sql/mysql.sql"
fi
