# two tables: items with an integer key, notes with a text key
CREATE TABLE IF NOT EXISTS item (
	id INTEGER PRIMARY KEY,
	name TEXT,
	total INTEGER,
	flag INTEGER,
	ratio REAL,
	amount REAL,
	level INTEGER
);
CREATE TABLE IF NOT EXISTS note (code TEXT PRIMARY KEY, body TEXT);
