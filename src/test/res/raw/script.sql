# items with an integer key, notes with a text key, tags with the key after a sized column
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
CREATE TABLE IF NOT EXISTS tag (label VARCHAR(20), id INTEGER PRIMARY KEY, shown INTEGER, count INTEGER);
