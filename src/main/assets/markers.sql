-- Schema of the markers database that NavAidSource and PoiSource query.
CREATE TABLE IF NOT EXISTS NavAid (
    id INTEGER PRIMARY KEY,
    latitude REAL NOT NULL,
    longitude REAL NOT NULL,
    icon TEXT,
    kind TEXT,
    name_short TEXT,
    title TEXT
);
CREATE INDEX IF NOT EXISTS NavAid_position ON NavAid (latitude, longitude);

CREATE TABLE IF NOT EXISTS Poi (
    id INTEGER PRIMARY KEY,
    latitude REAL NOT NULL,
    longitude REAL NOT NULL,
    poi_type TEXT,
    ver_clr TEXT,
    hasFuel INTEGER
);
CREATE INDEX IF NOT EXISTS Poi_position ON Poi (latitude, longitude);
