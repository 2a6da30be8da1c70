#!/usr/bin/env bash
# Stand-in for LogBlock's database: LogBlock itself can't be had here, so this script, run as root
# on Debian, brings up MariaDB with the database, the user and the `lb-players` table (only the
# columns LBStats reads) that both parts' default config.yml point at. It can run again without harm.
set -euo pipefail

if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update -q
	DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi

if ! mariadb-admin ping --silent 2>/dev/null; then
	service mariadb start
fi

mariadb <<'SQL'
CREATE DATABASE IF NOT EXISTS logblock;
CREATE USER IF NOT EXISTS 'logblock'@'localhost' IDENTIFIED BY 'logblock';
GRANT ALL PRIVILEGES ON logblock.* TO 'logblock'@'localhost';
CREATE TABLE IF NOT EXISTS logblock.`lb-players` (
	playername VARCHAR(32) NOT NULL,
	onlinetime INT NOT NULL DEFAULT 0,
	firstlogin DATETIME NOT NULL,
	lastlogin DATETIME NOT NULL,
	ip VARCHAR(255) NOT NULL DEFAULT ''
);
SQL
echo "LogBlock database ready: logblock.\`lb-players\` on localhost:3306"
